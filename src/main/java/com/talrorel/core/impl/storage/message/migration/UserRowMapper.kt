/*
 * Builds one UserRow from the first row of a fresh cursor, which suits queryOne, since it passes
 * the cursor unpositioned.
 */
package com.talrorel.core.impl.storage.message.migration

import android.database.Cursor
import datastore.legacy.UserRow
import storage.cursor.getLong
import storage.cursor.getString

internal class UserRowMapper(
    private val currentUserId: String
) : (Cursor) -> UserRow? {
    override fun invoke(c: Cursor): UserRow? {
        // An empty result makes moveToFirst false and yields null; a missing id falls back to
        // currentUserId.
        if (!c.moveToFirst()) return null
        return UserRow(
            userId = c.getString("id") ?: currentUserId,
            name = c.getString("name"),
            imgURL = c.getString("imgURL"),
            userPhone = c.getString("userPhone"),
            signature = c.getString("signature"),
            createTime = c.getLong("createTime")
        )
    }
}
