package com.talrorel.core.impl.contact

import app.common.contact.contactRepository
import app.sdk.core.api.model.contact.FriendContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Switches the all-relations query to the current account's contact repository.
 */
internal class ObserveFriendRelationsFlatMap {

    /**
     * Switches account-local friend rows to merged public friend context records.
     *
     * @param collector Downstream collector receiving merged relation lists.
     * @param baseAccountId Current base account id, or `null`.
     */
    suspend fun transform(
        collector: FlowCollector<List<FriendContext?>>,
        baseAccountId: String?,
    ): Unit {
        // Without a base account a single empty list is emitted and no repository is queried.
        val flow: Flow<List<FriendContext?>> = if (baseAccountId == null) {
            flowOf(emptyList())
        } else {
            // flatMapLatest cancels the previous per-friend profile combination whenever the
            // friend rows change, so profile flows for stale rows stop being collected.
            baseAccountId
                .contactRepository()
                .friendDao
                .observeFriends()
                .let { records -> ObserveFriendRelationsRecordsMap(records) }
                .flatMapLatest { records ->
                    ObserveFriendRelationsInnerFlatMap().transform(records = records)
                }
        }
        collector.emitAll(flow)
    }
}
