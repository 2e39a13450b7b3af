/*
 * Builds the old SDK's leftovers for user "7" by hand and checks that the migration's readers find
 * what they need. A DataStore preferences file is written as raw protobuf bytes by the two helpers
 * and read back for chosen string keys. A SQLite database with a friend table is then opened, read
 * and moved aside. The legacy handle is closed before renameToBackup, and hasDatabase is checked
 * on both sides of the rename.
 */
package com.talrorel.core.impl.storage.message.migration

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import base.android.app.AppContext
import datastore.legacy.LegacyDataStoreReader
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The old SDK's sources the migration reads: its DataStore cursor file and its database, moved aside to .bak. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegacySourcesTest {
    /**
     * AppContext is set up as a field initializer, so it is ready before the test method runs.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>().also { AppContext.setup(it) }

    /**
     * Writes one length-delimited protobuf field. Kotlin infix calls group left to right, so the
     * tag is (number shl 3) or 2: field 1 gives 10 and field 5 gives 42. The length goes out as a
     * single byte, which is a valid one-byte varint only for contents under 128 bytes, as every
     * content here is.
     */
    private fun ByteArrayOutputStream.field(number: Int, bytes: ByteArray) = apply {
        write(number shl 3 or 2)
        write(bytes.size)
        write(bytes)
    }

    /**
     * One map entry: the key in field 1, and in field 2 a nested message whose field 5 carries the
     * value bytes.
     */
    private fun entry(key: String, value: String) = ByteArrayOutputStream()
        .field(1, key.toByteArray())
        .field(2, ByteArrayOutputStream().field(5, value.toByteArray()).toByteArray())
        .toByteArray()

    @Test
    fun readsDataStoreCursorsAndLegacyFriendsThenBacksUp() {
        val prefs = File(app.filesDir, "datastore/account_prefs_7.preferences_pb").apply { parentFile?.mkdirs() }
        // Both entries sit in repeated field 1. "other" is not requested and "max_command_seq" is
        // absent, so only one key comes back, with its quotes kept as written.
        prefs.writeBytes(ByteArrayOutputStream().field(1, entry("max_sync_seq", "\"42\"")).field(1, entry("other", "x")).toByteArray())
        val keys = LegacyDataStoreReader.readStringKeys("7", setOf("max_sync_seq", "max_command_seq"))
        assertEquals(mapOf("max_sync_seq" to "\"42\""), keys)

        val file = app.getDatabasePath("mimi_im_7.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE friend (userId TEXT, friendId TEXT, name TEXT, isBlacklisted INTEGER, status INTEGER)")
            // The second row has a NULL friendId and does not come back from readFriends, and
            // isBlacklisted 1 on Bob's row reads as true.
            it.execSQL("INSERT INTO friend VALUES ('7', '8', 'Bob', 1, 0), ('7', NULL, 'nobody', 0, 0)")
        }
        assertTrue(LDLegacyMmSdkDatabase.hasDatabase("7"))
        val legacy = LDLegacyMmSdkDatabase.openDatabase("7")!!
        val friends = legacy.readFriends("7")
        legacy.close()
        assertEquals(listOf("8"), friends.map { it.friendId })
        assertTrue(friends.single().isBlacklisted)
        // After the rename the database is no longer found under its own name, and the same file
        // sits beside it with ".bak" appended.
        LDLegacyMmSdkDatabase.renameToBackup("7")
        assertFalse(LDLegacyMmSdkDatabase.hasDatabase("7"))
        assertTrue(File(file.path + ".bak").exists())
    }
}
