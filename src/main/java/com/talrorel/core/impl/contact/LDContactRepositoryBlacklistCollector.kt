/*
 * Adapts a flow of stored friend records into friend profiles for the blacklist, emitting each
 * mapped list, in the same order, to the wrapped collector.
 */
package com.talrorel.core.impl.contact

import kotlinx.coroutines.flow.FlowCollector
import app.sdk.core.api.model.contact.FriendProfile
import app.client.data.local.store.friend.model.FriendRecord

internal class LDContactRepositoryBlacklistCollector(
    private val collector: FlowCollector<List<FriendProfile>>
) : FlowCollector<List<FriendRecord>> {
    /**
     * If no remark or nickname passes the checks, the name is an empty string; for example, remark
     * " ", nickname "u1" and id "u1" give "".
     */
    override suspend fun emit(value: List<FriendRecord>) {
        collector.emit(
            value.map { record ->
                FriendProfile(
                    userId = record.friendId,
                    // Prefer the remark, then a nickname that is not just the user id.
                    nickname = record.remark?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?: record.nickname?.trim()
                            ?.takeIf { it.isNotBlank() && it != record.friendId }
                        ?: "",
                    avatarUrl = record.avatar
                )
            }
        )
    }
}
