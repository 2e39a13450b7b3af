/*
 * Reads blockedUserId from the cursor's current row without moving the cursor.
 */
package com.talrorel.core.impl.storage.message.migration

import android.database.Cursor
import storage.cursor.getString

internal val BlackListMapper: (Cursor) -> String? = { c ->
    c.getString("blockedUserId")
}
