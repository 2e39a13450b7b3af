/*
 * Builds a live list of friend contexts by watching each friend's profile and merging the
 * per-friend flows.
 */
package com.talrorel.core.impl.contact

import app.util.ContactHelper
import app.sdk.core.api.model.contact.FriendContext
import app.client.data.local.store.friend.model.FriendRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * 为每个好友订阅用户画像并合并为列表；好友列表为空时直接发出空列表。
 */
suspend fun FlowCollector<List<FriendContext>>.observeFriendsLatest(friends: List<FriendRecord>) {
    // An empty friend list emits one empty list, so FriendCombine always gets at least one flow.
    val flow: Flow<List<FriendContext>> = if (friends.isEmpty()) {
        flowOf(emptyList())
    } else {
        // Each profile update becomes a context carrying that record's remark; list positions
        // follow the order of the friends.
        val itemFlows = friends.map { record ->
            LDUserProfileManagerImpl.observeUserProfile(record.userId)
                .map { profile -> ContactHelper.buildFriendContext(record.userId, ContactHelper.friendRemark(record), profile) }
        }
        FriendCombine(itemFlows.toTypedArray())
    }
    // Suspends while collecting the chosen flow, passing each list to this collector.
    emitAll(flow)
}
