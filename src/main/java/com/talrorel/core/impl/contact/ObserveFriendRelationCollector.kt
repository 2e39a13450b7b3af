package com.talrorel.core.impl.contact

import app.common.contact.toFriendContext
import app.sdk.core.api.model.contact.FriendContext
import app.client.data.local.store.friend.model.FriendRecord
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps raw relation records to public friend context records.
 *
 * @param downstream Collector receiving public friend context records.
 */
internal class ObserveFriendRelationCollector(
    private val downstream: FlowCollector<FriendContext?>,
) : FlowCollector<FriendRecord?> {

    /**
     * Converts raw rows to public records before forwarding.
     *
     * @param value Raw friend record or `null`.
     */
    override suspend fun emit(value: FriendRecord?) {
        // A null row is forwarded as null rather than dropped, so downstream sees the friend
        // disappear.
        val friendContext = value?.toFriendContext()
        downstream.emit(friendContext)
    }
}
