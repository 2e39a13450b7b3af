/*
 * Fetches the friendship list with a GET to sync/friendship/list.e. ResultMapper.map pairs the
 * response with a converter that turns each FriendshipDto into a FriendshipItem.
 */
package com.talrorel.core.impl.network

import lib.sdk.core.common.network.FriendshipListTypeToken
import lib.sdk.core.common.network.mapper.ResultMapper
import lib.sdk.core.common.network.model.friend.FriendshipDto
import lib.sdk.core.common.network.model.friend.FriendshipItem

internal class FriendshipListRequest {

    suspend fun getFriendshipList() = ResultMapper.map(
        LDSdkNetworkApiImpl.get<List<FriendshipDto>>(
            path = "sync/friendship/list.e",
            query = mapOf("userId" to null),
            type = FriendshipListTypeToken().type,
        ),
        { dtos ->
            dtos?.map {
                // A null DTO list stays null instead of becoming empty. The numeric userId is
                // turned into a string, and the server's createTime becomes updatedAt.
                FriendshipItem(
                    userId = it.userId?.toString(),
                    nickname = it.nickname,
                    avatar = it.avatar,
                    remark = it.remark,
                    status = it.status,
                    updatedAt = it.createTime,
                )
            }
        },
    )
}
