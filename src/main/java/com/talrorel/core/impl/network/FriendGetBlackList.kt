/*
 * Turns blacklist DTOs into blacklist records by copying each field and converting the numeric
 * user id to a string.
 */
package com.talrorel.core.impl.network

import app.net.model.dto.BlackUserDto
import app.net.model.friend.BlackUserRecord

object FriendGetBlackList : (List<BlackUserDto>?) -> List<BlackUserRecord>? {
    override fun invoke(dtos: List<BlackUserDto>?): List<BlackUserRecord>? {
        // Null input yields null, and a null userId becomes a null id through ?.toString() rather
        // than the text "null".
        return dtos?.map { it ->
            BlackUserRecord(
                it.userId?.toString(),
                it.nickname,
                it.avatar,
                it.remark,
                it.createdAt,
                status = it.status,
                blockedAt = it.blockedAt,
            )
        }
    }
}
