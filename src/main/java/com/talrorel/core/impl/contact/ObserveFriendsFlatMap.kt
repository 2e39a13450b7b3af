package com.talrorel.core.impl.contact

import app.common.contact.contactRepository
import app.sdk.core.api.model.contact.FriendContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Switches the first-level friends query to the current account's contact repository.
 */
internal class ObserveFriendsFlatMap {

    /**
     * Switches account-local friend rows to merged public friend contexts.
     *
     * @param collector Downstream collector receiving merged friend lists.
     * @param baseAccountId Current base account id, or `null`.
     */
    suspend fun transform(
        collector: FlowCollector<List<FriendContext?>>,
        baseAccountId: String?,
    ): Unit {
        // Without a base account a single empty list is emitted and no repository is opened.
        val flow: Flow<List<FriendContext?>> = if (baseAccountId == null) {
            flowOf(emptyList())
        } else {
            // The repository is kept in a local because ObserveFriendsMap needs it alongside the
            // friend rows.
            val baseAccountStorage = baseAccountId.contactRepository()
            // flatMapLatest drops the previous inner stream when new rows arrive, so only the
            // newest rows feed the output.
            baseAccountStorage
                .friendDao
                .observeFriends()
                .let { records -> ObserveFriendsMap(records, baseAccountStorage) }
                .flatMapLatest { records ->
                    ObserveFriendsInner().transform(records = records)
                }
        }
        collector.emitAll(flow)
    }
}
