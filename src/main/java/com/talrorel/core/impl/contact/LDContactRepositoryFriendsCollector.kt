/*
 * Forwards each list of friend records to the wrapped collector, keeping only those that the
 * repository's isNormalFriend check accepts, in their original order.
 */
package com.talrorel.core.impl.contact

import kotlinx.coroutines.flow.FlowCollector
import app.client.data.local.store.friend.model.FriendRecord

internal class LDContactRepositoryFriendsCollector(
    private val collector: FlowCollector<List<FriendRecord>>,
    private val repository: LDContactRepository
) : FlowCollector<List<FriendRecord>> {
    override suspend fun emit(value: List<FriendRecord>) {
        collector.emit(value.filter { repository.isNormalFriend(it) })
    }
}
