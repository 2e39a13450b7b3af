/*
 * Forwards each emitted list of friend records to the wrapped collector with blocked entries
 * removed, keeping their order.
 */
package com.talrorel.core.impl.contact

import kotlinx.coroutines.flow.FlowCollector
import app.client.data.local.store.friend.model.FriendRecord

internal class LDContactRepositoryFriendRelationsCollector(
    private val collector: FlowCollector<List<FriendRecord>>
) : FlowCollector<List<FriendRecord>> {
    override suspend fun emit(value: List<FriendRecord>) {
        collector.emit(value.filterNot { it.isBlocked })
    }
}
