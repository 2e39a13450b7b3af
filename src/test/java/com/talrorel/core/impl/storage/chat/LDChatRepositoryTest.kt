/*
 * Drives the chat repository and LDMessageStateStore for owner "1", who talks to "2", through the
 * objects the SDK registry hands out. The repository property sets up the app context, reaches the
 * bootstrap, links the session and only then asks the registry for the repository; the state store
 * shares the repository's database. Every test starts from cleared tables. Incoming traffic is fed
 * in as serialized protobuf IMMessage payloads and outgoing sends go through
 * insertOutgoingPending, and each test then checks messages, conversation rows, checkpoints and
 * the login cursor snapshot.
 */
package com.talrorel.core.impl.storage.chat

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.bootstrap.BootstrapDelegate
import app.session.state.SdkSessionState
import base.android.app.AppContext
import app.store.state.MessageStorageRegistry
import com.google.protobuf.ByteString
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chat repository and the state store on a real database file, as the owner "1" talking to "2". */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LDChatRepositoryTest {
    /**
     * Order matters here: the context must be set up and the session linked to "1" before the
     * registry is asked for that owner's repository.
     */
    private val repository = run {
        AppContext.setup(ApplicationProvider.getApplicationContext())
        // The SDK builds its container when it is first reached; the registry's bundle takes its contact service.
        BootstrapDelegate.isInitialized()
        SdkSessionState.link("1")
        // The repository the SDK hands out for the owner "1": the history path reads that owner's state store.
        MessageStorageRegistry.getChatRepository("1")
    }
    private val db = repository.db
    /**
     * Shares the repository's database, so state changes and repository reads see the same rows.
     */
    private val states = LDMessageStateStore(db, repository)

    /**
     * Room's clearAllTables refuses to run on the main thread, hence the IO dispatcher; it gives
     * every test empty tables.
     */
    @Before
    fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    /**
     * Builds an incoming text from "2" to "1" (or from "1" to "2" when from is "1"), with header
     * timestamp 1000 + seq and the unread flag set.
     */
    private fun text(id: String, seq: Long, from: String = "2") = IMProtocol.IMMessage.newBuilder()
        .setHeader(IMProtocol.MessageHeader.newBuilder().setMessageId(id).setTimestamp(1000L + seq))
        .setChatMessage(
            Chat.ChatMessage.newBuilder().setSenderId(from).setReceiverId(if (from == "1") "2" else "1")
                .setMessageType(Chat.ChatMessageType.TEXT_VALUE).setContent("hello $id").setSeq(seq).setUnread(1)
        ).build()

    /**
     * Queues an outgoing text from "1" to "2" in conversation "2", with no attachment or quote
     * fields.
     */
    private suspend fun send(id: String) = repository.insertOutgoingPending(
        id, "2", "1", "2", Chat.ChatMessageType.TEXT_VALUE, "out $id", null, null, null, null, 0, null,
        null, null, null, null, null, null, null, null, null, null, 0L
    )

    @Test
    fun outgoingMessageIsSentFailedOrFailedByRestart() = runBlocking {
        send("c1")
        send("c2")
        send("c3")
        // A new outgoing message starts at send status 1.
        assertEquals(1, repository.findMessageById("c1")?.sendStatus)
        // The client id "c1" is swapped for the server id "s1", so the lookup below uses "s1".
        repository.markSentByClientMsgId("c1", "s1", 5L, 900L, 901L)
        val sent = repository.findMessageById("s1")!!
        assertEquals(2, sent.sendStatus)
        assertEquals(100, sent.progress)
        repository.markFailedByClientId("c2", 7, "rejected")
        assertEquals(3, repository.findMessageById("c2")?.sendStatus)
        // Sends still pending when the process restarts fail together.
        assertEquals(1, repository.failInterruptedSending("restart"))
        // Of c1 (sent), c2 (failed) and c3 (pending), only c3 was failed by the restart, with
        // error code -7001.
        assertEquals(-7001, repository.findMessageById("c3")?.errorCode)
        // The conversation's last message is the most recently queued send, c3.
        assertEquals("c3", db.conversationDao().findById("2")?.lastMessageClientMsgId)
        // Uploaded media: the remote thumb URL goes to attachmentThumbUrl, the local thumb path stays.
        repository.updateOutgoingAttachmentMeta("c3", "http://r", "http://t", "image/png", 3, 4, 9L)
        val media = repository.findMessageById("c3")!!
        // No local thumb path was given when c3 was queued, so that field remains null.
        assertEquals(listOf("http://r", "http://t", null), listOf(media.attachmentRemoteUrl, media.attachmentThumbUrl, media.attachmentThumbLocalUri))
    }

    @Test
    fun incomingMessageHistoryBatchAndRevoke() = runBlocking {
        repository.upsertIncomingPayload(text("h1", 7).toByteArray())
        assertEquals("hello h1", repository.findMessageById("h1")?.content)
        // The first incoming message from "2" sets the conversation's unread count to 1.
        assertEquals(1, db.conversationDao().findById("2")?.unreadCount)
        // The same message again adds no unread.
        repository.upsertIncomingPayload(text("h1", 7).toByteArray())
        assertEquals(1, db.conversationDao().findById("2")?.unreadCount)
        val history = IMProtocol.IMMessage.newBuilder()
            .setHeader(IMProtocol.MessageHeader.newBuilder().setMessageId("batch").setTimestamp(5000L))
            .setHistoryMessages(
                IMProtocol.HistoryMessages.newBuilder().setBatchIndex(1).setBatchTotal(1)
                    .addMessages(ByteString.copyFrom(text("h2", 8).toByteArray()))
                    .addMessages(ByteString.copyFrom(text("h3", 9, from = "1").toByteArray()))
            ).build()
        // A history batch is unpacked message by message: h2 comes from "2" and h3 from "1".
        repository.upsertIncomingPayload(history.toByteArray())
        // h3 was sent by the owner "1", so it is stored as outgoing (direction 0).
        assertEquals(0, repository.findMessageById("h3")?.direction)
        // Only h2 adds unread (1 + 1 = 2); the owner's own h3 does not.
        assertEquals(2, db.conversationDao().findById("2")?.unreadCount)
        // The login cursor's message seq is the highest seq seen so far, 9 from h3.
        assertEquals(9L, repository.readLoginCursorSnapshot().msgSeq)
        val revoke = IMProtocol.IMMessage.newBuilder()
            .setHeader(IMProtocol.MessageHeader.newBuilder().setMessageId("r").setTimestamp(6000L))
            .setRevokeMessage(Chat.RevokeMessage.newBuilder().setConvId("2").addMessageId("h3"))
            .build()
        // The revoke for h3 in conversation "2" soft-deletes it.
        repository.upsertIncomingPayload(revoke.toByteArray())
        assertEquals(true, repository.findMessageById("h3")?.isDeleted)
        // With h3 deleted, the conversation's last message falls back to h2.
        assertEquals("h2", db.conversationDao().findById("2")?.lastMessageClientMsgId)
    }

    @Test
    fun pagesSearchesAndLooksUp() = runBlocking {
        for (seq in 1L..4L) repository.upsertIncomingPayload(text("p$seq", seq).toByteArray())
        // An anchor of Long.MAX_VALUE takes the newest two, returned oldest first: p3, p4.
        val newest = repository.pageBefore("2", Long.MAX_VALUE, 2)
        assertEquals(listOf("p3", "p4"), newest.map { it.clientMsgId })
        // Paging before p3's orderKey and id returns the older p1 and p2.
        assertEquals(listOf("p1", "p2"), repository.pageBeforeAnchor("2", newest.first().orderKey, "p3", 5).map { it.clientMsgId })
        // After p3's orderKey only p4 remains.
        assertEquals(listOf("p4"), repository.pageAfter("2", newest.first().orderKey, 5).map { it.clientMsgId })
        // All four messages contain "hello"; the newest match, p4, is returned.
        assertEquals("p4", repository.findLatestTextMessageMatch("2", "hello")?.clientMsgId)
        // No stored text contains "50", so there is no match.
        assertNull(repository.findLatestTextMessageMatch("2", "50%"))
        // All four matches are grouped under the single conversation "2".
        assertEquals(4, repository.searchTextConversations("hello").single().matchCount)
        assertTrue(repository.hasMessageByClientMsgId("p2"))
    }

    @Test
    fun checkpointsAndLoginCursorSnapshot() = runBlocking {
        // The list includes padded, duplicate and blank ids; with empty tables the reported maxSeq
        // is 0.
        assertEquals(0, repository.initializeMessageSync(listOf(" 2 ", "2", "")).maxSeq.toInt())
        // Page 1 of 2 for the global scope, with anchor 10, seqMax 40 and time 400.
        repository.upsertHistoryScopeCheckpoint("global", "__global__", 1, 2, 10L, 40L, 400L)
        // Half a history sync already reports its highest seq; the committed seq moves on the last batch.
        assertEquals(40L, repository.readLoginCursorSnapshot().msgSeq)
        // The committed seq stays at 0 until the last page arrives.
        assertEquals(0L, db.syncCheckpointDao().find("global", "__global__")!!.lastServerSeq)
        // Page 2 of 2 commits the seqMax of 55.
        repository.upsertHistoryScopeCheckpoint("global", "__global__", 2, 2, 10L, 55L, 500L)
        assertEquals(55L, db.syncCheckpointDao().find("global", "__global__")!!.lastServerSeq)
        // The command cursor is stored with seq 12 and no time; the notification cursor with seq 3
        // and time 700.
        repository.upsertScopeCheckpoint("command", "__global__", 12L, null)
        repository.upsertScopeCheckpoint("notification", "__global__", 3L, 700L)
        val snapshot = repository.readLoginCursorSnapshot()
        // The snapshot gathers one value from each scope: message seq 55, notification seq 3 and
        // time 700, command seq 12.
        assertEquals(listOf(55L, 3L, 700L, 12L), listOf(snapshot.msgSeq, snapshot.notiSeq, snapshot.notiTs, snapshot.cmdSeq))
    }

    @Test
    fun acksDeliveryAndReadReceipts() = runBlocking {
        send("c1")
        // The ack refers to the outgoing message by its client id "c1" in the header; status 0 in
        // the ack body.
        val ack = IMProtocol.IMMessage.newBuilder()
            .setHeader(IMProtocol.MessageHeader.newBuilder().setMessageId("c1").setTimestamp(777L))
            .setAckRec(Chat.AckMessage.newBuilder().setStatus(0)).build()
        states.applyAckPayload(ack.toByteArray())
        // The ack moves c1 from pending (1) to sent (2).
        assertEquals(2, repository.findMessageById("c1")?.sendStatus)
        states.applyIncomingDeliveryState("2", 4L, 800L)
        states.applyIncomingReadState("2", 3L, "2", 810L)
        // A read receipt for seq 2 arrives after the one for seq 3; the assertions below expect
        // the stored read seq to stay at 3.
        states.applyIncomingReadState("2", 2L, "2", 820L)
        val conversation = db.conversationDao().findById("2")!!
        // The delivery receipt's seq 4 is stored on the conversation.
        assertEquals(4L, conversation.remoteDeliverySeq)
        assertEquals(3L, conversation.remoteReadSeq)
        repository.upsertIncomingPayload(text("h5", 5).toByteArray())
        // Reading locally up to seq 5 covers the only incoming message, h5, so unread drops to 0.
        states.applyIncomingLocalReadState("2", 5L, 900L, false)
        assertEquals(0, db.conversationDao().findById("2")?.unreadCount)
    }
}
