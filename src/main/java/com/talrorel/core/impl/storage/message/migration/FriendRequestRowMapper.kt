/*
 * Turns the cursor's current row into a FriendRequestRow and never moves the cursor itself, so it
 * suits the row-by-row loop in queryList.
 */
package com.talrorel.core.impl.storage.message.migration

import android.database.Cursor
import datastore.legacy.FriendRequestRow
import storage.cursor.getInt
import storage.cursor.getLong
import storage.cursor.getString

internal class FriendRequestRowMapper(
    private val currentUserId: String
) : (Cursor) -> FriendRequestRow? {
    /**
     * Returns null when id or friendId is absent, so queryList drops the row; a missing userId
     * falls back to currentUserId, status to 0 and createAt to 0L, and isInitiator is true only
     * for the value 1.
     */
    override fun invoke(c: Cursor): FriendRequestRow? { return FriendRequestRow(
        id = c.getLong("id") ?: return null,
        userId = c.getString("userId") ?: currentUserId,
        friendId = c.getString("friendId") ?: return null,
        status = c.getInt("status") ?: 0,
        isInitiator = c.getInt("isInitiator") == 1,
        createAt = c.getLong("createAt") ?: 0L,
        updateAt = c.getLong("updateAt"),
        expireTime = c.getLong("expireTime"),
        message = c.getString("message"),
        senderName = c.getString("senderName"),
        senderAvatar = c.getString("senderAvatar")
    ) }
}
