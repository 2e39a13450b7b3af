package com.talrorel.core.impl.contact

import app.sdk.core.api.model.contact.FriendContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

/**
 * Hides the generic `combine` invocation required to pass a dynamic flow array.
 *
 * @param flows Observed flows for each account-local friend record.
 */
internal class FriendRelationsCombineFlow(
    private val flows: Array<Flow<FriendContext?>>,
) : Flow<List<FriendContext?>> {

    /**
     * Combines the latest value from every relation flow.
     *
     * @param collector Downstream collector receiving combined relation lists.
     */
    override suspend fun collect(collector: FlowCollector<List<FriendContext?>>): Unit {
        // The vararg `combine` overload accepts the dynamic flow array.
        val combined = combine(*flows) { records ->
            FriendRelationsCombineTransform().transform(records = records)
        }

        // combine emits only after every flow has emitted at least once, then re-emits the whole
        // list on any change. One silent profile flow holds back the entire list.
        collector.emitAll(combined)
    }
}
