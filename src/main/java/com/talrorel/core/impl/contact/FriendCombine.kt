/*
 * Merges several friend flows into one flow that emits, as a list in input order, the latest value
 * of every source.
 */
package com.talrorel.core.impl.contact

import app.sdk.core.api.model.contact.FriendContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

internal class FriendCombine(private val flows: Array<out Flow<FriendContext>>) : Flow<List<FriendContext>> {
    override suspend fun collect(collector: FlowCollector<List<FriendContext>>) {
        // Nothing is emitted until every source has emitted once; after that, any source update
        // emits a fresh list.
        combine(*flows) { values ->
            values.toList()
        }.collect(collector)
    }
}
