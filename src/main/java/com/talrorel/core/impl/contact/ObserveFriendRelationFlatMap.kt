package com.talrorel.core.impl.contact

import app.common.contact.contactRepository
import app.sdk.core.api.model.contact.FriendContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Observes one friend relation for the current base account.
 *
 * @param userId Friend user id being observed.
 */
internal class ObserveFriendRelationFlatMap(
    private val userId: String,
) {

    /**
     * Switches to the friend relation stream for the current base account.
     * Emits `null` when there is no base account or the friend id is blank.
     *
     * @param collector Downstream collector receiving friend contexts.
     * @param baseAccountId Current base account id, or `null`.
     */
    suspend fun transform(
        collector: FlowCollector<FriendContext?>,
        baseAccountId: String?,
    ): Unit {
        // A missing account or blank friend id emits a single null and then completes, so no
        // repository is opened for either case.
        val flow: Flow<FriendContext?> = if (baseAccountId == null || userId.isBlank()) {
            flowOf(null)
        } else {
            baseAccountId
                .contactRepository()
                .friendDao
                .observeFriend(userId)
                .let { recordFlow -> ObserveFriendRelationMap(recordFlow) }
        }
        // This call stays suspended until the chosen flow completes; for the flowOf(null) branch
        // that is right after its one emission.
        collector.emitAll(flow)
    }
}
