/*
 * Exercises the notification sync checkpoint and the per-conversation local read cursor against a
 * Room database opened with every registered migration. JUnit builds a new test instance for each
 * method, so each test gets its own database object on "cp.db", and close() releases it
 * afterwards. The first test drives LDCheckpointManager through a committed upsert and then two
 * history pages, reading rows back through syncCheckpointDao. The second seeds one conversation
 * with three incoming messages and moves its read cursor through LDConversationReadCursorStore.
 */
package com.talrorel.core.impl.storage

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.friend.data.entity.MessageEntity
import com.talrorel.core.impl.storage.conversation.LDConversationReadCursorStore
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import com.talrorel.core.impl.storage.message.db.database.LDMessageMigrations
import com.talrorel.core.impl.storage.message.sync.LDCheckpointManager
import imsdk.client.core.impl.store.db.room.entity.ConversationEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Notification checkpoints (LDCheckpointManager) and the local read cursor on a real database file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LDCheckpointAndCursorTest {
    private val db = Room.databaseBuilder(ApplicationProvider.getApplicationContext<Application>(), LDMessageDatabase::class.java, "cp.db")
        .addMigrations(*LDMessageMigrations.ALL_MIGRATIONS).build()

    /**
     * Runs after every test so the database is closed before the next instance builds another one
     * on the same file name.
     */
    @After
    fun close() = db.close()

    @Test
    fun notificationHistoryPagesCommitOnTheLastPage() = runBlocking {
        val checkpoints = LDCheckpointManager(db)
        // Starts from a committed seq of 10 before any history page arrives.
        checkpoints.upsertCommitted("notification", "__global__", committedMax = 10L, seqMax = 100L, historySeq = 0L)
        // Page 1 of 2 only records pending values: seqMax 30 and cursorMax 300 wait until the last
        // page.
        checkpoints.upsertHistory("notification", "__global__", page = 1, totalPages = 2, anchor = 5L, seqMax = 30L, cursorMax = 300L, historySeq = 0L)
        // While a page is pending the refresh cursor already reaches the pending seq.
        assertEquals(30L, checkpoints.readNotificationRefreshSince(""))
        // The committed lastServerSeq is still the 10 from the earlier upsert while only the first
        // of two pages is stored.
        assertEquals(10L, db.syncCheckpointDao().find("notification", "__global__")!!.lastServerSeq)
        // The last page (2 of 2) commits: lastServerSeq takes seqMax 40, lastServerTime takes
        // cursorMax 400, and syncState drops back to 0.
        checkpoints.upsertHistory("notification", "__global__", page = 2, totalPages = 2, anchor = 0L, seqMax = 40L, cursorMax = 400L, historySeq = 0L)
        val done = db.syncCheckpointDao().find("notification", "__global__")!!
        assertEquals(40L, done.lastServerSeq)
        assertEquals(400L, done.lastServerTime)
        assertEquals(0, done.syncState)
        // A per-conversation refresh also moves the global row.
        checkpoints.advanceNotificationCommittedFromRefresh("friend", refreshedSeq = 50L, previousSeq = null)
        // The refresh for scope "friend" at seq 50 is read back for that scope.
        assertEquals(50L, checkpoints.readNotificationRefreshSince("friend"))
        // A whitespace-only scope returns the same 50, so the refresh also reached the row that
        // blank scopes read.
        assertEquals(50L, checkpoints.readNotificationRefreshSince("  "))
    }

    @Test
    fun localReadCursorRecountsUnreadAndNeverGoesBack() = runBlocking {
        db.conversationDao().upsert(
            ConversationEntity("2", 0, "2", "2", "1", "2", null, 0L, 0L, 3, 0L, 0L, 0L, 0L, 0L, 0L, null, 0L, false, false, 0, 1, 0L, 0L, 1L, 1L)
        )
        // Three incoming messages (direction 1) with seq 1 to 3, so a read cursor at seq 2 leaves
        // exactly one message, seq 3, unread.
        for (seq in 1L..3L) {
            db.messageDao().insert(
                MessageEntity(clientMsgId = "m$seq", conversationId = "2", senderId = "2", receiverId = "1", messageType = 0, content = "x",
                    seq = seq, localTime = seq, orderKey = seq, direction = 1, sendStatus = 2, transferStage = 0, progress = 100, createdAt = 1L, updatedAt = 1L)
            )
        }
        val cursor = LDConversationReadCursorStore(db)
        // Advancing to seq 2 recounts unread from the stored messages: only seq 3 lies above the
        // cursor, so unreadCount is 1.
        assertEquals(1, cursor.advanceLocalReadSeq("2", 2L, 9L, false, false)!!.unreadCount)
        // A lower seq (1 after 2) changes no row, which keeps the cursor from moving backwards.
        assertEquals(0, cursor.advanceLocalReadSeq("2", 1L, 9L, false, false)!!.updatedRows)
        // The stored cursor still shows the higher value, 2.
        assertEquals(2L, db.conversationDao().findById("2")!!.localReadSeq)
    }
}
