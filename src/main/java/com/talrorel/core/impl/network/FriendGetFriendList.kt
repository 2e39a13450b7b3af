/*
 * Turns friend DTOs into friend records field by field, with the user id converted to a string.
 */
package com.talrorel.core.impl.network

import app.net.model.dto.FriendDto
import app.net.model.friend.FriendRecord

object FriendGetFriendList : (List<FriendDto>?) -> List<FriendRecord>? {
    override fun invoke(dtos: List<FriendDto>?): List<FriendRecord>? {
        // A null list gives null. The first six arguments are positional, so their order must
        // follow the record's constructor.
        return dtos?.map { it ->
            FriendRecord(
                it.userId?.toString(),
                it.nickname,
                it.avatar,
                it.status,
                it.remark,
                it.createdAt,
                level = it.level,
                updatedAt = it.updatedAt,
            )
        }
    }
}
