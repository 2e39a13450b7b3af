/*
 * Runs the message, friend relation, notification and unread-state DAOs on a real database file
 * with no migrations registered, so the file is created at the current schema. One database and
 * its messageDao are built per test instance and closed after each test. The tests check what each
 * call returns (changed row counts, lists, nulls) and then read rows back to show which columns
 * changed.
 */
package com.talrorel.core.impl.storage

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.client.data.local.store.friend.db.entity.ContactRelation
import app.core.sdk.impl.storage.message.db.entity.FriendMessageRecord
import app.friend.data.entity.MessageEntity
import com.talrorel.core.impl.storage.message.db.entity.LDNotificationUnreadStateEntity
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The generated-style DAOs on their real Room 2.4 calls: sending states, paging, deletes, counts and flows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageDaoTest {
    private val db = Room.databaseBuilder(ApplicationProvider.getApplicationContext<Application>(), LDMessageDatabase::class.java, "dao.db").build()
    private val dao = db.messageDao()

    @After
    fun close() = db.close()

    /**
     * Sender "1" gives an outgoing message (direction 0) to "2"; any other sender gives an
     * incoming one (direction 1) to "1". seq fills localTime, orderKey and updatedAt.
     */
    private fun msg(id: String, seq: Long, from: String = "2", status: Int = 2) = MessageEntity(
        clientMsgId = id, conversationId = "2", senderId = from, receiverId = if (from == "2") "1" else "2", messageType = 0,
        content = "text $id", seq = seq, localTime = seq, orderKey = seq, direction = if (from == "1") 0 else 1,
        sendStatus = status, transferStage = 4, progress = 0, createdAt = 1L, updatedAt = seq
    )

    @Test
    fun sendingStatesMoveAndInterruptedSendsFail() = runBlocking {
        dao.insert(msg("a", 1, from = "1", status = 1))
        dao.insert(msg("b", 2, from = "1", status = 1))
        // The ack gives "a" the server id "srv-a" and status 2, so the failure update that follows
        // addresses the row by that server id.
        assertEquals(1, dao.updateAck("a", 2, 0, 100, "srv-a", 10L, 99L, 5L, 5L))
        assertEquals(1, dao.updateFailureByIds("srv-a", 3, 0, 7, "boom", 6L))
        assertEquals("boom", dao.findByMsgId("a")?.errorMessage)
        // Only "b" is still at status 1, because "a" has left it.
        assertEquals(listOf("b"), dao.getMessagesByStatus(1).map { it.clientMsgId })
        // Every row at status 1 moves to status 3 with error -7001; only "b" is left, so the count
        // is 1.
        assertEquals(1, dao.failSending(1, 3, 0, -7001, "restart", 7L))
        assertEquals(3, dao.findByClientMsgId("b")?.sendStatus)
        // The remote url, thumb url and size land in their own columns; a null thumb local uri keeps the stored one.
        assertEquals(1, dao.updateAttachmentInfo("b", "http://r", null, "http://t", 3, 4, 99L, 8L))
        // Other columns are read back from "b" as the updated row.
        val b = dao.findByClientMsgId("b")!!
        assertEquals("http://t", b.attachmentThumbUrl)
        assertEquals(99L, b.totalBytes)
    }

    @Test
    fun pagesCountsDeletesAndFlows() = runBlocking {
        dao.insertAll((1L..5L).map { msg("m$it", it) })
        // Before orderKey 4 with a limit of 2, the two closest rows are taken and returned oldest
        // first: m2, m3.
        assertEquals(listOf("m2", "m3"), dao.getMessagesBeforeOrderKey("2", 4L, 2).map { it.clientMsgId })
        // Rows after orderKey 3 are m4 and m5; the limit of 10 leaves both.
        assertEquals(listOf("m4", "m5"), dao.getMessagesAfterOrderKey("2", 3L, 10).map { it.clientMsgId })
        val m3 = dao.findByMsgId("m3")!!
        // The cursor of (orderKey 3, m3's localId) leaves out m3 itself and returns m1 and m2.
        assertEquals(listOf("m1", "m2"), dao.getMessagesBeforeCursor("2", 3L, m3.localId, 10).map { it.clientMsgId })
        // With anchor seq 2 the count is 3: m3, m4 and m5, all sent by "2", not by "1".
        assertEquals(3, dao.countNewer("2", "1", 2L, false))
        assertEquals(1, dao.softDeleteByIds("2", listOf("m5"), 9L))
        // The soft-deleted m5 is skipped, so m4 becomes the latest message.
        assertEquals("m4", dao.getLatestMessage("2")?.clientMsgId)
        // Messages quoting a deleted one get its quote state once.
        dao.insert(msg("q", 6).copy(quoteMessageId = "m4"))
        // Only the quoting message "q" gets the new state, so one row changes; repeating the call
        // changes none.
        assertEquals(1, dao.updateQuoteState("2", listOf("m4"), 1, 9L))
        assertEquals(0, dao.updateQuoteState("2", listOf("m4"), 1, 9L))
        // Six rows were inserted and m5 is soft-deleted, so the flow's first list holds 5.
        assertEquals(5, dao.observeMessages("2").first().size)
        db.friendRelationDao().insertRelation(ContactRelation("2", remark = "peer"))
        assertEquals("peer", db.friendRelationDao().observeFriends().first().single().remark)
        // The hard delete removes all six rows, the soft-deleted m5 included.
        assertEquals(6, dao.deleteByConversation("2"))
        assertNull(dao.findByMsgId("m1"))
    }

    @Test
    fun friendApplicationIsAcceptedOrAnsweredByAReject() = runBlocking {
        val notifications = db.notificationDao()
        notifications.upsert(FriendMessageRecord(0L, "r1", 5L, 1, null, "9", "Ann", "1", "Me", null, null, null, 0, 0, null, 10L, 10L, 10L, 10L))
        // The pending request is found by the user id "9".
        assertEquals("r1", notifications.getFriendRequest("9")?.requestId)
        notifications.insertRejectNotification("8", 3, 3L, "8", "Bob", "1", "Me", 20L)
        // The reject notification, inserted later, comes before the original request: type 3, then
        // type 1.
        assertEquals(listOf(3, 1), notifications.getNotifications(listOf(1, 2, 3, 4)).map { it.notificationType })
        // Accepting the request answers it, so getFriendRequest no longer returns it.
        assertEquals(1, notifications.updateRequestAccepted("9", 2, 2L, "9", "Ann", "1", "Me", 30L))
        assertNull(notifications.getFriendRequest("9"))
        // With an empty type list, the expected value is the highest localId of the two rows, 2.
        assertEquals(2L, notifications.maxLocalId(emptyList()))
        db.notificationUnreadStateDao().upsert(LDNotificationUnreadStateEntity("friend", readSeq = 1L, maxSeq = 2L, unreadCount = 1, createdAt = 1L, updatedAt = 1L))
        assertEquals(1, db.notificationUnreadStateDao().findByScopeKey("friend")?.unreadCount)
    }
}
