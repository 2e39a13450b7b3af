/*
 * Checks the one-time move of a legacy SDK's mimi_im_<uid>.db and its DataStore preferences file
 * into the user's current database. The test writes a minimal preferences protobuf by hand and
 * builds the legacy tables with plain SQLite. It then schedules the migrator for the padded owner
 * " 7 " and polls until LDLegacyMigrationState reports COMPLETED. Finally it opens the user's
 * database through MessageStorageRegistry and checks profiles, friends, messages, the search
 * index, the three sync cursors and that the old file remains as a .bak copy.
 */
package com.talrorel.core.impl.storage.message.migration

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import app.store.state.MessageStorageRegistry
import base.android.app.AppContext
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The migration from the old SDK's mimi_im_<uid>.db and DataStore file into the user's database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LDLegacyDataMigratorTest {
    /**
     * The migrator and the registry read the app context, so AppContext is set up before anything
     * runs.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>().also { AppContext.setup(it) }

    /**
     * Writes one length-delimited protobuf field: the tag is number << 3 | 2 (wire type 2), then
     * the length, then the bytes; both are written as single bytes, so field numbers up to 15 and
     * lengths under 128 only.
     */
    private fun ByteArrayOutputStream.field(number: Int, bytes: ByteArray) = apply {
        write(number shl 3 or 2)
        write(bytes.size)
        write(bytes)
    }

    @Test
    fun migratesLegacyDataPrimesCursorsAndKeepsTheOldFileAsBak() = runBlocking {
        // An inner value message whose field 5 holds the string "300".
        val value = ByteArrayOutputStream().field(5, "300".toByteArray()).toByteArray()
        // Field 1 of the outer message is an entry made of the key "max_command_seq" (field 1) and
        // the value above (field 2), stored in user 7's preferences file.
        File(app.filesDir, "datastore/account_prefs_7.preferences_pb").apply { parentFile?.mkdirs() }
            .writeBytes(ByteArrayOutputStream().field(1, ByteArrayOutputStream().field(1, "max_command_seq".toByteArray()).field(2, value).toByteArray()).toByteArray())
        val legacyFile = app.getDatabasePath("mimi_im_7.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(legacyFile, null).use { d ->
            d.execSQL("CREATE TABLE user (id TEXT, name TEXT, imgURL TEXT, userPhone TEXT, signature TEXT, createTime INTEGER)")
            d.execSQL("INSERT INTO user VALUES ('7', 'Me', NULL, NULL, NULL, 5)")
            d.execSQL("CREATE TABLE friend (userId TEXT, friendId TEXT, name TEXT, remark TEXT, isBlacklisted INTEGER, status INTEGER)")
            d.execSQL("INSERT INTO friend VALUES ('7', '8', 'Bob', 'bobby', 0, 0)")
            d.execSQL("CREATE TABLE chat_message (id INTEGER PRIMARY KEY, messageType INTEGER, senderId TEXT, receiverId TEXT, content TEXT, sequence INTEGER, serverMessageId TEXT, timestamp INTEGER, serverTimestamp INTEGER, isGroup INTEGER, isSelf INTEGER)")
            // One incoming message (isSelf 0, seq 11) and one outgoing (isSelf 1, seq 12), both in
            // the direct chat between "7" and "8".
            d.execSQL("INSERT INTO chat_message VALUES (1, 0, '8', '7', 'hello', 11, 's1', 100, 101, 0, 0), (2, 0, '7', '8', 'hi', 12, 's2', 102, 103, 0, 1)")
            d.execSQL("CREATE TABLE conversation (id TEXT, userId TEXT, messageTime INTEGER, unreadCount INTEGER, type INTEGER, seq INTEGER)")
            d.execSQL("INSERT INTO conversation VALUES ('8', '7', 103, 1, 0, 12)")
            d.execSQL("CREATE TABLE notification_seqs (seq INTEGER)")
            // The legacy notification cursor, 4.
            d.execSQL("INSERT INTO notification_seqs VALUES (4)")
        }
        // The owner id is padded; the status poll below uses "7", so the migrator is expected to
        // trim it.
        LDLegacyDataMigrator.scheduleIfNeeded(" 7 ")
        // The migration runs in the background, so the test polls every 50 ms and gives up after
        // 20 seconds.
        withTimeout(20_000) {
            while (LDLegacyMigrationState.readStatus("7") != LDLegacyMigrationState.Status.COMPLETED) delay(50)
        }
        val db = MessageStorageRegistry.getDatabase(MessageStorageRegistry.normalizeOwner("7"))
        assertEquals("Me", db.userProfileDao().getById("7")?.nickname)
        assertEquals("bobby", db.friendRelationDao().getRelation("8")?.remark)
        // Migrated messages take the legacy server ids as their client ids, in seq order.
        assertEquals(listOf("s1", "s2"), db.messageDao().getMessagesAfterOrderKey("8", 0L, 10).map { it.clientMsgId })
        // The later message, s2, becomes the conversation's last message.
        assertEquals("s2", db.conversationDao().findById("8")?.lastMessageClientMsgId)
        // Both text messages (INTEGER messageType 0) are in the search index.
        db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM ld_message_fts").use { it.moveToFirst(); assertEquals(2, it.getInt(0)) }
        // Cursors come from the legacy tables and the DataStore file, whichever is larger.
        assertEquals(12L, db.syncCheckpointDao().find("global", "__global__")?.lastServerSeq)
        // The notification cursor comes from the legacy notification_seqs table.
        assertEquals(4L, db.syncCheckpointDao().find("notification", "__global__")?.lastServerSeq)
        // The command cursor comes from the DataStore entry "max_command_seq".
        assertEquals(300L, db.syncCheckpointDao().find("command", "__global__")?.lastServerSeq)
        // The old database is kept next to its original path with a .bak suffix.
        assertTrue(File(legacyFile.path + ".bak").exists())
        // With the file renamed, the legacy database is no longer found for user 7, so the
        // migration is not run again.
        assertTrue(!LDLegacyMmSdkDatabase.hasDatabase("7"))
    }
}
