/*
 * Opens a per-user SQLite database read-only and reads friend, friend-request and conversation
 * rows out of it. The companion resolves the file from the user id inside the app's database
 * directory, accepts it only if it exists and is non-empty, and wraps the opened handle. Reads go
 * through queryOne or queryList, which log failures and return null or an empty list instead of
 * throwing; close releases the handle. renameToBackup works on the path alone and does not close
 * any open instance.
 */
package com.talrorel.core.impl.storage.message.migration

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.log.Logger
import datastore.legacy.ConversationRow
import datastore.legacy.FriendRow
import base.android.app.AppContext
import datastore.legacy.FriendRequestRow
import storage.cursor.getInt
import storage.cursor.getLong
import storage.cursor.getString
import java.io.File

/**
 * Only openDatabase creates instances, so the wrapped handle is opened read-only.
 */
class LDLegacyMmSdkDatabase private constructor(
    private val database: SQLiteDatabase,
    file: File
) {

    companion object {
        private const val TAG = "LegacyMmSdkDb"

        /**
         * A path lookup failure or a file-system exception yields false rather than throwing.
         */
        fun hasDatabase(userId: String): Boolean {
            val file = getDatabaseFile(userId) ?: return false
            return runCatching { file.exists() && file.length() > 0L }.getOrDefault(false)
        }

        /**
         * Returns null when the path cannot be resolved, the file is missing or empty, or SQLite
         * fails to open it; only the open failure is logged.
         */
        fun openDatabase(userId: String): LDLegacyMmSdkDatabase? {
            val file = getDatabaseFile(userId) ?: return null
            val exists = runCatching { file.exists() && file.length() > 0L }.getOrDefault(false)
            if (!exists) return null
            return runCatching {
                val db = SQLiteDatabase.openDatabase(
                    file.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY
                )
                LDLegacyMmSdkDatabase(db, file)
            }.onFailure {
                Logger.error(TAG, "failed to open legacy db: ${file.absolutePath}", it)
            }.getOrNull()
        }

        /**
         * Resolves mimi_im_<userId>.db, so user 42 maps to mimi_im_42.db; an exception from the
         * context lookup becomes null, which every caller treats as no database.
         */
        private fun getDatabaseFile(userId: String): File? =
            runCatching { AppContext.context().getDatabasePath("mimi_im_$userId.db") }.getOrNull()

        // Moves the database file and its SQLite side files aside with a ".bak" suffix.
        fun renameToBackup(userId: String) {
            runCatching {
                // This return leaves renameToBackup entirely when the path or its parent directory
                // is unavailable.
                val file = getDatabaseFile(userId) ?: return
                val parent = file.parentFile ?: return
                val candidates = listOf(
                    file,
                    File(parent, file.name + "-wal"),
                    File(parent, file.name + "-shm"),
                    File(parent, file.name + "-journal")
                )
                // Each file is handled separately, so a missing or failing one does not stop the
                // rest; for example mimi_im_42.db-wal becomes mimi_im_42.db-wal.bak.
                candidates.forEach { src ->
                    val exists = runCatching { src.exists() }.getOrDefault(false)
                    if (!exists) return@forEach
                    val bak = File(parent, src.name + ".bak")
                    // An existing backup of the same name is removed first, so only the newest
                    // copy is kept.
                    runCatching { if (bak.exists()) bak.delete() }
                    runCatching { src.renameTo(bak) }.onFailure {
                        Logger.error(TAG, "rename to .bak failed: ${src.absolutePath}", it)
                    }
                }
            }.onFailure {
                Logger.error(TAG, "renameToBackup threw", it)
            }
        }

        /**
         * Rows without an id are dropped; missing numbers default to 0, and isTop, isHidden and
         * isArchived are true only for 1, whereas isRemind is true for anything other than 0,
         * including a null column.
         */
        private fun mapConversation(db: LDLegacyMmSdkDatabase, c: Cursor): ConversationRow? {
            val id = c.getString("id") ?: return null
            return ConversationRow(
                conversationId = id,
                userId = c.getString("userId"),
                name = c.getString("name"),
                avatarUrl = c.getString("avatarUrl"),
                latestMessage = c.getString("latestMessage"),
                messageTime = c.getLong("messageTime") ?: 0L,
                unreadCount = c.getInt("unreadCount") ?: 0,
                isTop = c.getInt("isTop") == 1,
                isRemind = c.getInt("isRemind") != 0,
                type = c.getInt("type") ?: 0,
                seq = c.getLong("seq") ?: 0L,
                isHidden = c.getInt("isHidden") == 1,
                isArchived = c.getInt("isArchived") == 1,
                updateTime = c.getLong("updateTime")
            )
        }
    }

    fun close() {
        runCatching { database.close() }
    }

    /**
     * The mapper receives the cursor unpositioned and must move it itself, as UserRowMapper does;
     * the cursor is closed afterwards, and any exception is logged and yields null.
     */
    fun <T : Any> queryOne(
        sql: String,
        args: Array<String>,
        mapper: (Cursor) -> T?
    ): T? {
        return runCatching {
            database.rawQuery(sql, args).use { c ->
                mapper(c)
            }
        }.onFailure {
            Logger.error(TAG, "legacy query failed: $sql", it)
        }.getOrNull()
    }

    /**
     * Rows the mapper rejects with null, or fails on, are skipped, each failure logged; a failing
     * query yields an empty list.
     */
    fun <T : Any> queryList(
        sql: String,
        args: Array<String>,
        mapper: (Cursor) -> T?
    ): List<T> {
        return runCatching {
            database.rawQuery(sql, args).use { c ->
                val out = ArrayList<T>(c.count.coerceAtLeast(0))
                while (c.moveToNext()) {
                    val item = runCatching { mapper(c) }
                        .onFailure { Logger.error(TAG, "legacy row map failed", it) }
                        .getOrNull()
                    if (item != null) out.add(item)
                }
                out
            }
        }.onFailure {
            Logger.error(TAG, "legacy queryAll failed: $sql", it)
        }.getOrDefault(emptyList())
    }

    /** The legacy friend requests of this user (table friend_requests). */
    fun readFriendRequests(currentUserId: String): List<FriendRequestRow> =
        queryList("SELECT * FROM friend_requests WHERE userId = ?", arrayOf(currentUserId), FriendRequestRowMapper(currentUserId))

    /** The legacy conversation list (table conversation). */
    fun readConversations(): List<ConversationRow> =
        queryList("SELECT * FROM conversation", emptyArray()) { c -> mapConversation(this, c) }

    /**
     * The labelled return skips rows lacking friendId; userId falls back to currentUserId, and
     * isBlacklisted is true only for 1.
     */
    fun readFriends(currentUserId: String): List<FriendRow> =
        queryList(
            sql = "SELECT * FROM friend WHERE userId = ?",
            args = arrayOf(currentUserId)
        ) { c ->
            FriendRow(
                userId = c.getString("userId") ?: currentUserId,
                friendId = c.getString("friendId") ?: return@queryList null,
                name = c.getString("name"),
                avatarUrl = c.getString("avatarUrl"),
                remark = c.getString("remark"),
                isBlacklisted = c.getInt("isBlacklisted") == 1,
                status = c.getInt("status") ?: 0,
                createTime = c.getLong("createTime"),
                updateTime = c.getLong("updateTime")
            )
        }
}
