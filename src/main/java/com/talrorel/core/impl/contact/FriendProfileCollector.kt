package com.talrorel.core.impl.contact

import app.common.contact.mergeWithProfile
import app.common.contact.toFriendContext
import app.sdk.core.api.model.contact.FriendContext
import app.sdk.core.api.model.contact.FriendProfile
import app.client.data.local.store.friend.model.FriendRecord
import kotlinx.coroutines.flow.FlowCollector

/**
 * Merges the latest relation row with its nullable profile-cache row for one friend.
 *
 * @param downstream Collector receiving public friend context records.
 * @param record Current account-local friend record.
 */
internal class FriendProfileCollector(
    private val downstream: FlowCollector<FriendContext?>,
    private val record: FriendRecord,
) : FlowCollector<FriendProfile?> {

    /**
     * Merges one profile-cache emission with the captured relation row.
     *
     * @param value Cached profile snapshot for the contact, or `null`.
     */
    override suspend fun emit(value: FriendProfile?) {
        // The relation row is fixed for this collector and supplies the friendAccountId. Only the
        // profile varies, so every profile emission rebuilds the context from the same row.
        val friendContext = mergeWithProfile(
            record.friendId,
            record.toFriendContext(),
            value,
        )
        downstream.emit(friendContext)
    }
}
