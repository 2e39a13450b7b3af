/*
 * Turns pending friend request DTOs into records, converting both the request id and the user id
 * to strings and copying the other fields unchanged.
 */
package com.talrorel.core.impl.network

import app.net.model.dto.PendingFriendDto
import app.net.model.friend.PendingFriendRecord

object FriendGetPendingFriendList : (List<PendingFriendDto>?) -> List<PendingFriendRecord>? {
    override fun invoke(dtos: List<PendingFriendDto>?): List<PendingFriendRecord>? {
        // Null input returns null, and a null request or user id stays null through ?.toString().
        // The eight leading arguments are positional, so their order has to match the record's
        // constructor.
        return dtos?.map { it ->
            PendingFriendRecord(
                it.requestId?.toString(),
                it.userId?.toString(),
                it.nickname,
                it.avatar,
                it.message,
                it.remark,
                it.status,
                it.createdAt,
                time = it.time,
                extra = it.extra,
                count = it.count,
            )
        }
    }
}
