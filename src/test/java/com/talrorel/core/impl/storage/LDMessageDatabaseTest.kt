/*
 * Checks that the per-user Room database is created at version 55 and that a version-37 file
 * written with plain SQLite is upgraded through LDMessageMigrations. open() builds each database
 * with all migrations registered. The first test writes through messageDao and friendRelationDao,
 * closes, then reopens the same file to confirm that rows and the version persist. The second test
 * builds the old schema from V37_SCHEMA, seeds direct and group rows, stamps version 37 and then
 * opens the file through Room so that the migrations run on the first query.
 */
package com.talrorel.core.impl.storage

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.client.data.local.store.friend.db.entity.ContactRelation
import app.friend.data.entity.MessageEntity
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import com.talrorel.core.impl.storage.message.db.database.LDMessageMigrations
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The per-user Room database on a real file: schema 55 and the upgrade from 37. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LDMessageDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Every open registers the full migration list, so a file at any listed older version can be
     * brought up to the current schema.
     */
    private fun open(name: String) = Room.databaseBuilder(context, LDMessageDatabase::class.java, name)
        .addMigrations(*LDMessageMigrations.ALL_MIGRATIONS)
        .build()

    @Test
    fun createsAndValidatesSchema55() = runBlocking {
        val db = open("create55.db")
        val dao = db.messageDao()
        // insert returns the new localId, which is compared after the ack to show that the ack
        // updates the row in place.
        val id = dao.insert(message("c1", seq = 5))
        assertEquals("c1", dao.findByMsgId("c1")?.clientMsgId)
        // One row is updated: the ack moves "c1" to send status 2 and gives it the server id "s1".
        assertEquals(1, dao.updateAck("c1", 2, 0, 100, "s1", 6L, 9L, 10L, 10L))
        // findByMsgId found the row by its client id before the ack, and now finds it by the
        // server id "s1", still under the same localId.
        assertEquals(id, dao.findByMsgId("s1")?.localId)
        db.friendRelationDao().insertRelation(ContactRelation("f1", disturbStatus = 1))
        // Only relations with a disturb status set are returned, here "f1" with disturbStatus 1.
        assertEquals(listOf("f1"), db.friendRelationDao().getDisturbFriendIds())
        db.close()
        // A second open reads the stored identity hash and validates all eight tables again.
        val again = open("create55.db")
        // The ack's send status of 2 survived the close and reopen.
        assertEquals(2, again.messageDao().findByClientMsgId("c1")?.sendStatus)
        // The file's stored version after Room created it.
        assertEquals(55, again.openHelper.readableDatabase.version)
        again.close()
    }

    @Test
    fun upgradesVersion37FileThroughMigrations() = runBlocking {
        // The same path Room resolves for the name "v37.db"; the parent folder is created because
        // plain SQLite does not create missing directories.
        val file = context.getDatabasePath("v37.db").apply { parentFile?.mkdirs() }
        // Plain SQLite writes the old layout without Room's identity table; use closes the handle
        // before Room opens the file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            V37_SCHEMA.forEach(old::execSQL)
            // A direct message in conversation "d:2" with no groupId.
            old.execSQL("INSERT INTO ld_message (clientMsgId, conversationId, senderId, receiverId, messageType, content, localTime, orderKey, direction, sendStatus, transferStage, progress, isDeleted, createdAt, updatedAt) VALUES ('m1','d:2','1','2',0,'hi',1,1,0,2,0,100,0,1,1)")
            // A group message in "g:9" carrying groupId "9", the kind the migrations are expected
            // to leave unreadable.
            old.execSQL("INSERT INTO ld_message (clientMsgId, conversationId, senderId, receiverId, messageType, content, localTime, orderKey, direction, sendStatus, transferStage, progress, isDeleted, createdAt, updatedAt, groupId) VALUES ('g1','g:9','1','9',0,'group',1,1,0,2,0,100,0,1,1,'9')")
            // Values follow the V37 column order: lastMessageId is 'm1' and lastMessageSeq is 7,
            // and after the upgrade they are read back as lastMessageClientMsgId and latestSeq.
            old.execSQL("INSERT INTO ld_conversation VALUES ('d:2',0,'2','2','1','2','m1',0,'hi',1,7,1,3,0,0,0,0,0,0,NULL,0,0,0,1,1,NULL)")
            old.execSQL("INSERT INTO ld_conversation_setting VALUES ('d:2',0,1)")
            // Sets SQLite's user_version, which Room reads to choose the migration path from 37 to
            // the current version.
            old.version = 37
        }
        // Room opens lazily, so the migrations run on the first query below rather than here.
        val db = open("v37.db")
        assertEquals("hi", db.messageDao().findByMsgId("m1")?.content)
        // The group-scoped message from version 37 is no longer found after the upgrade.
        assertNull(db.messageDao().findByMsgId("g1"))
        val conversation = db.conversationDao().findById("d:2")!!
        // The old lastMessageSeq of 7 now appears as latestSeq.
        assertEquals(7L, conversation.latestSeq)
        assertEquals("m1", conversation.lastMessageClientMsgId)
        // The upgraded file reports the same version as a freshly created one.
        assertEquals(55, db.openHelper.readableDatabase.version)
        db.close()
    }

    /**
     * Builds an outgoing message (direction 0, sendStatus 1) in "d:2"; seq is reused as orderKey.
     */
    private fun message(id: String, seq: Long) = MessageEntity(
        clientMsgId = id, conversationId = "d:2", senderId = "1", receiverId = "2", messageType = 0,
        content = "hello", seq = seq, localTime = 1L, orderKey = seq, direction = 0, sendStatus = 1,
        transferStage = 4, progress = 0, createdAt = 1L, updatedAt = 1L
    )

    /**
     * Statements are run in list order, so every table is created before the indexes on it.
     */
    private companion object {
        // The version-37 layout the migrations start from: group columns and tables still present.
        val V37_SCHEMA = listOf(
            "CREATE TABLE ld_message (localId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, clientMsgId TEXT NOT NULL, serverMsgId TEXT, conversationId TEXT NOT NULL, senderId TEXT NOT NULL, receiverId TEXT NOT NULL, messageType INTEGER NOT NULL, content TEXT NOT NULL, quoteMessageBytes BLOB, shareCardMessageBytes BLOB, attachmentLocalUri TEXT, attachmentThumbLocalUri TEXT, attachmentRemoteUrl TEXT, attachmentThumbUrl TEXT, attachmentWidth INTEGER, attachmentHeight INTEGER, mimeType TEXT, fileName TEXT, durationSec INTEGER, totalBytes INTEGER, seq INTEGER, serverTime INTEGER, localTime INTEGER NOT NULL, orderKey INTEGER NOT NULL, direction INTEGER NOT NULL, sendStatus INTEGER NOT NULL, transferStage INTEGER NOT NULL, progress INTEGER NOT NULL, isDeleted INTEGER NOT NULL, errorCode INTEGER, errorMessage TEXT, ackTime INTEGER, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, groupId TEXT, groupEventBytes BLOB)",
            "CREATE TABLE ld_conversation (conversationId TEXT NOT NULL, scene INTEGER NOT NULL, targetId TEXT NOT NULL, peerUserId TEXT, senderId TEXT NOT NULL, receiverId TEXT NOT NULL, lastMessageId TEXT, lastMessageType INTEGER NOT NULL, lastMessagePreview TEXT NOT NULL, lastMessageTime INTEGER NOT NULL, lastMessageSeq INTEGER NOT NULL, lastOrderKey INTEGER NOT NULL, unreadCount INTEGER NOT NULL, localReadSeq INTEGER NOT NULL, localReadTime INTEGER NOT NULL, remoteDeliverySeq INTEGER NOT NULL, remoteDeliveryTime INTEGER NOT NULL, remoteReadSeq INTEGER NOT NULL, remoteReadTime INTEGER NOT NULL, remoteReadUserId TEXT, pinnedAt INTEGER NOT NULL, hiddenByUser INTEGER NOT NULL, hiddenByBlock INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, groupId TEXT, PRIMARY KEY(conversationId))",
            "CREATE TABLE ld_conversation_setting (conversationId TEXT NOT NULL PRIMARY KEY, scene INTEGER NOT NULL, disturbEnabled INTEGER)",
            "CREATE TABLE ld_notification (localId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, requestId TEXT, seq INTEGER, notificationType INTEGER NOT NULL, sceneCode INTEGER, userId TEXT NOT NULL, userName TEXT, operatorId TEXT NOT NULL, operatorName TEXT, status INTEGER NOT NULL, serverCreatedAt INTEGER, serverUpdatedAt INTEGER, localCreatedAt INTEGER NOT NULL, localUpdatedAt INTEGER NOT NULL, groupId TEXT, groupName TEXT, sharerId TEXT, sharerName TEXT, parentRequestId TEXT)",
            "CREATE TABLE ld_sync_checkpoint (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, scopeType TEXT NOT NULL, scopeId TEXT NOT NULL, lastServerSeq INTEGER NOT NULL, lastServerTime INTEGER NOT NULL, pendingServerSeq INTEGER NOT NULL, pendingServerTime INTEGER NOT NULL, pendingBatchIndex INTEGER NOT NULL, pendingBatchTotal INTEGER NOT NULL, pendingTotalCount INTEGER NOT NULL, lastPullAt INTEGER NOT NULL, syncState INTEGER NOT NULL, retryCount INTEGER NOT NULL, lastError TEXT, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)",
            "CREATE UNIQUE INDEX index_ld_sync_checkpoint_scopeType_scopeId ON ld_sync_checkpoint (scopeType, scopeId)",
            "CREATE INDEX index_ld_sync_checkpoint_updatedAt ON ld_sync_checkpoint (updatedAt)",
            "CREATE TABLE ld_user_profile (userId TEXT NOT NULL, nickname TEXT NOT NULL, avatar TEXT, signature TEXT, account TEXT, phone TEXT, hasPwd INTEGER, status INTEGER, serverUpdatedAt INTEGER NOT NULL, localUpdatedAt INTEGER NOT NULL, PRIMARY KEY(userId))",
            "CREATE INDEX index_ld_user_profile_serverUpdatedAt ON ld_user_profile (serverUpdatedAt)",
            "CREATE TABLE ld_friend_relation (friendId TEXT NOT NULL, remark TEXT, disturbStatus INTEGER NOT NULL, status INTEGER NOT NULL, isBlocked INTEGER NOT NULL, isDeleted INTEGER NOT NULL, serverCreatedAt INTEGER NOT NULL, serverUpdatedAt INTEGER NOT NULL, localUpdatedAt INTEGER NOT NULL, PRIMARY KEY(friendId))",
            "CREATE INDEX index_ld_friend_relation_serverUpdatedAt ON ld_friend_relation (serverUpdatedAt)",
            "CREATE TABLE ld_group_profile (groupId TEXT PRIMARY KEY)"
        )
    }
}
