/*
 * Tests the IM SDK's handling of chat traffic for a user logged in with a token, against a peer
 * that sends raw protocol messages. The listener records every callback as a string in events, and
 * until polls those strings or storage with a ten-second limit. Storage is read back through
 * BootstrapDelegate.config's paging, window, search and observe calls, and through the per-user
 * Room-style DAOs. Covered are receipts, revokes, pass-through messages, foreground read marking,
 * deletes, friend commands and typed image messages. A test that needs the SDK session must call
 * loginA first, and tearDown undoes the login, the listener, the peers and the global
 * conversation-id state.
 */
package com.talrorel.core.impl.chat

import android.os.Looper
import app.bootstrap.BootstrapDelegate
import app.chat.history.ConversationIds
import app.chat.hub.ChatListenerHub
import app.chat.listener.ChatMessageListener
import app.chat.listener.MessageStateChange
import app.chat.message.ChatMessage
import app.chat.message.LDImageMessage
import app.chat.message.LDTextMessage
import app.chat.outgoing.SendMessageParam
import app.sdk.core.api.message.attachment.AttachmentLocalUri
import app.store.state.MessageStorageRegistry
import app.sdk.im.api.chat.target.MessageTarget
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.MessageHeader
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ConversationSyncRequest
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ReadReceiptRequest
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.RevokeMessage
import com.talrorel.core.common.chat.mention.Mention
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState
import com.talrorel.core.impl.chat.runtime.LDCurrentChatSessionAgent
import imstub.ImPeer
import imstub.ImTestSdk
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Chat from the other side: user A logged in through the SDK, user B played by ImPeer (and over HTTP), both on the shared
 * IM server replacement (imstub.ImTestSdk).
 */
@RunWith(RobolectricTestRunner::class)
class ChatIncomingJobsTest {
    private val server = ImTestSdk.server
    /**
     * Callbacks can append from SDK threads while the test thread polls, which is why both lists
     * are copy-on-write.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val passThrough = CopyOnWriteArrayList<ChatMessage>()
    /**
     * Each callback becomes one line of text, so waitFor can match an exact event. Pass-through
     * messages are kept as objects.
     */
    private val listener = object : ChatMessageListener {
        override fun messagesReceived(conversationId: String, messageIds: List<String>) { events += "received $conversationId $messageIds" }
        override fun messageRevoked(conversationId: String, messageId: String) { events += "revoked $conversationId $messageId" }
        override fun messageStateChanged(conversationId: String, change: MessageStateChange) { events += "state $conversationId $change" }
        override fun messagesDeleted(conversationId: String, messageIds: List<String>) { events += "deleted $conversationId $messageIds" }
        override fun passThroughMessagesReceived(messages: List<ChatMessage>) { passThrough += messages }
    }
    /**
     * A getter, so each use reads the current BootstrapDelegate.config rather than a value
     * captured at construction.
     */
    private val api get() = BootstrapDelegate.config
    private val a = "30001"
    /**
     * A's token is issued at construction. It is used both for the SDK login and for direct HTTP
     * calls or a second session as A.
     */
    private val tokenA = server.issueToken(a, "Ann", "")
    private val peers = mutableListOf<ImPeer>()
    private val tokens = mutableMapOf<ImPeer, String>()
    /**
     * Only peers made by peer() have a token. Any other peer makes getValue throw.
     */
    private val ImPeer.token get() = tokens.getValue(this)

    @After
    fun tearDown() = runBlocking {
        ChatListenerHub.registry.listeners.remove(listener)
        BootstrapDelegate.getTransport().logout(5_000L)
        peers.forEach { it.close() }
        // ConversationIds holds process-wide maps, which are cleared so that one test's
        // conversations do not leak into the next.
        ConversationIds.conversationByOwner.clear()
        ConversationIds.ownerStack.clear()
    }

    /** Logs A in through the SDK, on a device whose default network has internet (as Android reports it to the SDK). */
    private fun loginA() = runBlocking {
        ImTestSdk.initialize()
        ImTestSdk.reportInternet()
        api.addListener(listener)
        // getOrThrow fails the test at once if the token login is refused.
        BootstrapDelegate.getTransport().loginWithToken(tokenA).getOrThrow()
    }

    /** User B: a logged-in peer with its own token. */
    private fun peer(id: String) = server.issueToken(id, "Bob", "").let { token ->
        ImPeer(server.wsUrl(), token).login().also { peers += it; tokens[it] = token }
    }

    /**
     * Unlike the other waits in these tests, this one fails from inside the loop with an
     * IllegalStateException that includes every recorded event, which shows what did arrive.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met; events $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Matches the listener's text exactly. For example, messagesReceived("30002", listOf("m1"))
     * records "received 30002 [m1]", using List's toString with a comma and a space between ids.
     */
    private fun waitFor(event: String) = until { event in events }

    /**
     * Reads the latest 20 stored messages of the single chat with that peer.
     */
    private suspend fun page(peerId: String) = api.loadPage(MessageTarget.Chat(peerId), 20).messages

    /**
     * The cast expects only text messages, so a stored non-text message makes this throw.
     */
    private fun texts(peerId: String) = runBlocking { page(peerId).map { (it as LDTextMessage).text } }

    /**
     * Null when A has no stored conversation row for that peer.
     */
    private suspend fun unread(peerId: String) = MessageStorageRegistry.getDatabase(a).conversationDao().findById(peerId)?.unreadCount

    @Test
    fun realtimeMessageIsStoredShownToTheListenerAndAcknowledgedAsDelivered() {
        loginA()
        val peer = peer("30002")
        val id = peer.sendChat(a, "hello")
        // The id returned by sendChat is the one the listener reports.
        waitFor("received 30002 [$id]")
        assertEquals(listOf("hello"), texts("30002"))
        // A's delivery receipt reaches the peer as a sync request with A's conversation id and seq
        // 1, the first message.
        val sync = peer.await { it.hasSyncReq() }.syncReq
        assertEquals(ImPeer.convId(a, "30002") to 1L, sync.convId to sync.seq)
        // initializeMessageSync after login writes the global sync checkpoint.
        until { runBlocking { MessageStorageRegistry.getDatabase(a).syncCheckpointDao().find("global", "__global__") } != null }
    }

    @Test
    fun historyBatchAtLoginIsStoredAndARevokeRemovesItsMessage() {
        val peer = peer("30003")
        val first = peer.sendChat(a, "one")
        val second = peer.sendChat(a, "two")
        // The server has kept both for A (acked them) before A logs in, so they come as one history batch.
        listOf(first, second).forEach { id -> peer.await { it.hasAckRec() && it.header.messageId == id } }
        loginA()
        // Both history messages arrive in a single callback, in send order.
        waitFor("received 30003 [$first, $second]")
        assertEquals(listOf("one", "two"), texts("30003"))
        // One delivery receipt per peer, for the highest seq of the batch.
        assertEquals(2L, peer.await { it.hasSyncReq() }.syncReq.seq)
        // A revoke from the peer, addressed by conversation id, removes the first message from
        // storage and fires messageRevoked.
        peer.send(IMMessage.newBuilder().setHeader(MessageHeader.newBuilder().setMessageId("r1"))
            .setRevokeMessage(RevokeMessage.newBuilder().setConvId(ImPeer.convId(a, "30003")).addMessageId(first)).build())
        waitFor("revoked 30003 $first")
        assertEquals(listOf("two"), texts("30003"))
    }

    @Test
    fun passThroughMessageReachesTheListenerAndIsNotStored() {
        loginA()
        // A pass-through type goes to passThroughMessagesReceived only.
        val id = peer("30004").sendChat(a, "typing", type = Chat.ChatMessageType.PASSTHROUGH_VALUE)
        until { passThrough.any { it.serverMsgId == id && it.conversationId == "30004" } }
        // Nothing was stored for that peer, so the page is empty.
        assertEquals(emptyList<String>(), texts("30004"))
    }

    @Test
    fun foregroundConversationIsMarkedReadAndItsMessagesAreReadReceipted() = runBlocking {
        loginA()
        val peer = peer("30005")
        waitFor("received 30005 [${peer.sendChat(a, "before")}]")
        // Delivered but not read while the conversation is in the background.
        assertEquals(1L, peer.await { it.hasSyncReq() }.syncReq.seq)
        assertEquals(1, unread("30005"))
        // Opening the conversation marks it read, here and on the server; what arrives while it is open is read at once.
        assertTrue(LDCurrentChatSessionAgent.activateCurrent("chat-screen", "30005").isSuccess)
        assertEquals(0, unread("30005"))
        // Activating the conversation sends one read receipt naming the conversation, the reader A
        // and seq 1.
        val read = peer.await { it.hasReadReq() }.readReq
        assertEquals(listOf(ImPeer.convId(a, "30005"), a), listOf(read.convId, read.userId))
        assertEquals(1L, read.seq)
        peer.sendChat(a, "while open")
        // The message sent while the screen is active is receipted as read straight away, at seq
        // 2.
        assertEquals(2L, peer.await { it.hasReadReq() }.readReq.seq)
        // Both calls succeed while A's session is ready and the conversation is active.
        assertTrue(LDCurrentChatSessionAgent.enterSession().isSuccess)
        assertTrue(LDCurrentChatSessionAgent.markRead().isSuccess)
    }

    @Test
    fun outgoingMessageIsMarkedDeliveredThenReadByThePeersReceipts() = runBlocking {
        loginA()
        val peer = peer("30006")
        // The send callback is ignored: the test follows the message through the peer and storage
        // instead.
        api.sendMessage(SendMessageParam.Text(MessageTarget.Chat("30006"), "hi Bob")) {}
        // The peer reads the seq the server assigned, and its receipts must name that seq.
        val seq = peer.await { it.hasChatMessage() }.chatMessage.seq
        // The local row must reach SENT before receipts are sent, or the state changes could not
        // apply to it.
        until { runBlocking { page("30006").singleOrNull()?.sendStatus == LDSendStatus.SENT } }
        val conv = ImPeer.convId(a, "30006")
        // A sync request from the peer is taken as delivery: the listener sees Delivered and the
        // stored read state follows.
        peer.send(IMMessage.newBuilder().setSyncReq(ConversationSyncRequest.newBuilder().setConvId(conv).setSeq(seq)).build())
        waitFor("state 30006 Delivered(seq=$seq)")
        assertEquals(LDSingleChatReadState.DELIVERED, page("30006").single().readState)
        peer.send(IMMessage.newBuilder().setReadReq(ReadReceiptRequest.newBuilder().setConvId(conv).setSeq(seq)).build())
        waitFor("state 30006 Read(seq=$seq)")
        assertEquals(LDSingleChatReadState.READ, page("30006").single().readState)
    }

    @Test
    fun queriesPageWindowFindSearchAndObserve() = runBlocking {
        loginA()
        val peer = peer("30007")
        val ids = listOf("red apple", "green pear", "red cherry").map { peer.sendChat(a, it) }
        waitFor("received 30007 [${ids[2]}]")
        val target = MessageTarget.Chat("30007")
        val latest = api.loadPage(target, 2)
        // A page of 2 holds the two newest messages, oldest first.
        assertEquals(listOf("green pear", "red cherry"), latest.messages.map { (it as LDTextMessage).text })
        // nextCursor continues backwards from the first page and yields the one remaining message.
        assertEquals(listOf("red apple"), api.loadPageBefore(target, latest.nextCursor!!, 2).messages.map { (it as LDTextMessage).text })
        val window = api.loadWindow(ids[1], 1, 5)
        assertEquals(ids, window.messages.map { it.serverMsgId })
        // The window around the middle message holds all three, so there is nothing more on either
        // side.
        assertEquals(false to false, window.hasMoreBefore to window.hasMoreAfter)
        // Results keep the order of the requested ids, and the blank and unknown ids are skipped.
        assertEquals(listOf(ids[2], ids[0]), api.findLocalMessages(listOf(ids[2], " ", ids[0], "nope")).map { it.serverMsgId })
        // The query's surrounding spaces do not prevent matches. The hit for this conversation
        // counts both red messages and shows the newest of them.
        val hit = api.searchLocalTextMessages(" red ").single { it.conversationId == "30007" }
        assertEquals(2 to "red cherry", hit.matchCount to (hit.message as LDTextMessage).text)
        // observeMessages may first emit an incomplete list, so the test takes the first emission
        // of size 3.
        assertEquals(3, withTimeout(10_000) { api.observeMessages(target).first { it.size == 3 } }.size)
    }

    @Test
    fun messageActionsDeleteLocallyAndOnTheServerAndMarkRead() = runBlocking {
        loginA()
        val peer = peer("30008")
        val ids = listOf("a", "b", "c").map { peer.sendChat(a, it) }
        waitFor("received 30008 [${ids[2]}]")
        // The local URI can be set even on a text message, and this must still succeed before the
        // delete.
        assertTrue(api.updateAttachmentLocalUri(AttachmentLocalUri(ids[0], "file:///tmp/a.txt")).isSuccess)
        assertTrue(api.deleteMessage("30008", ids[0]).isSuccess)
        waitFor("deleted 30008 [${ids[0]}]")
        // A second live session for A, opened so the server's notice of the deletion can be seen.
        val otherSession = ImPeer(server.wsUrl(), tokenA).login().also { peers += it }
        // After the local delete of ids[0], this removes ids[1] on the server too, which leaves
        // only "c".
        assertTrue(api.deleteMessageFromServer("30008", listOf(ids[1])).isSuccess)
        assertEquals(listOf("c"), texts("30008"))
        // The server serves it no more (ids[0] went locally only) and tells A's other session.
        val served = ImTestSdk.call(tokenA, "api/chat/inbox")!!.asJsonArray.map { it.asJsonObject["path"].asString }
        // The server still serves ids[0] and ids[2] for this conversation, two entries in all,
        // because ids[0] was deleted only locally.
        assertEquals(2, served.count { it == ImPeer.convId(a, "30008") })
        // The other session is told by a command whose content is the deleted id.
        assertEquals(ids[1], otherSession.await { it.hasCommandReq() }.commandReq.content)
        assertTrue(api.markConversationRead("30008").isSuccess)
        assertEquals(0, unread("30008"))
    }

    @Test
    fun disturbCommandFromTheServerReachesTheCommandStore() {
        loginA()
        val peer = peer("30009")
        // The peer adds A as a friend and A confirms over HTTP, so a friend relation exists before
        // A turns on disturb.
        ImTestSdk.call(peer.token, "v2/friend/add", "{\"friendId\":\"$a\"}")
        ImTestSdk.call(tokenA, "friend/confirm", "{\"friendId\":\"30009\"}")
        ImTestSdk.call(tokenA, "v2/friend/updateDisturb", "{\"friendId\":\"30009\",\"disturb\":true}")
        // The server's command ends in the stored relation, where disturb true is kept as 1.
        until { runBlocking { MessageStorageRegistry.getDatabase(a).friendRelationDao().getRelation("30009") }?.disturbStatus == 1 }
    }

    @Test
    fun imageWithQuoteAndMentionIsReadBackAsATypedMessage() = runBlocking {
        loginA()
        val peer = peer("30010")
        val quoted = peer.sendChat(a, "look")
        val media = Chat.MediaInfo.newBuilder().setUrl("image/cat.jpg").setMimeType("image/jpeg").setWidth(640).setHeight(480).setFileSize(2048)
        val quote = Chat.ReplyMessage.newBuilder().setMessageId(quoted).setType(Chat.ChatMessageType.TEXT).setContent("look").setSenderId("30010")
            .setMediaInfo(Chat.MediaInfo.newBuilder().setFileName("notes.pdf").setFileSize(9))
        val chat = Chat.ChatMessage.newBuilder().setMessageType(Chat.ChatMessageType.IMAGE_VALUE).setReceiverId(a).setMedia(media)
            .setQuote(quote).addAtUserList(Chat.AtUser.newBuilder().setUserId("-1"))
        peer.send(IMMessage.newBuilder().setHeader(MessageHeader.newBuilder().setMessageId("img-1")).setChatMessage(chat).build())
        waitFor("received 30010 [img-1]")
        val image = page("30010").last() as LDImageMessage
        // The raw URL, MIME type, width and size are kept as sent.
        assertEquals(listOf("image/cat.jpg", "image/jpeg", 640, 2048L), listOf(image.attachmentRawUrl, image.attachmentMimeType, image.attachmentWidth, image.attachmentSizeBytes))
        // The resolved URL is prefixed by something, so only its ending is checked.
        assertTrue(image.attachmentUrl!!, image.attachmentUrl!!.endsWith("/image/cat.jpg"))
        assertEquals(listOf(Mention("-1", "\u6240\u6709\u4eba")), image.mentions)
        assertEquals(quoted to "look", image.quote!!.quoteMessageId to image.quote!!.quoteContent)
        // The quote keeps the file name and size from the quoted message's own media.
        assertEquals("notes.pdf" to 9L, image.quote!!.fileName to image.quote!!.fileSize)
    }

    @Test
    fun withoutAReadyUserQueriesAreEmptyAndActionsAreRefused() = runBlocking {
        ImTestSdk.initialize()
        // Logging out before any login leaves no ready user scope.
        BootstrapDelegate.getTransport().logout(5_000L)
        assertEquals(emptyList<ChatMessage>(), api.loadPage(MessageTarget.Chat("30002"), 20).messages)
        assertEquals(emptyList<ChatMessage>(), withTimeout(10_000) { api.observeMessages("30002").first() })
        // Actions fail with an LDSdkException whose sdkError is SDK_USER_SCOPE_NOT_READY, while
        // queries just return empty results.
        fun refusal(result: Result<Unit>) = (result.exceptionOrNull() as LDSdkException).sdkError
        assertEquals(LDSdkError.SDK_USER_SCOPE_NOT_READY, refusal(api.deleteMessage("30002", "m1")))
        assertEquals(LDSdkError.SDK_USER_SCOPE_NOT_READY, refusal(LDCurrentChatSessionAgent.enterSession()))
    }
}
