/*
 * Sends messages through BootstrapDelegate.config's chat API while the SDK is logged in as one
 * user and an ImPeer logged in over the websocket receives them. The tests check the send events,
 * the frames on the wire, the stored row and the outgoing task store. Other tests drive
 * LDMessageSendManager, LDAckAwaiter and LDProtoStateEventManager directly to check retry while
 * the connection is down, the watchdog, acks with two waiters and recovery after a restart. The
 * SDK and OutgoingTaskStore are shared, so each test uses its own user ids. tearDown logs out and
 * closes every peer.
 */
package com.talrorel.core.impl.protocol.send

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.bootstrap.BootstrapDelegate
import app.chat.listener.ChatMessageListener
import app.chat.api.ChatMessageApi
import app.chat.message.FileMessage
import app.chat.message.LDTextMessage
import app.message.outgoing.MessageTask
import app.message.outgoing.OutgoingTaskStore
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import com.talrorel.core.common.chat.mention.Mention
import com.talrorel.core.common.chat.payload.LDShareCardPayload
import com.talrorel.core.common.chat.payload.LDShareCardType
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import kotlin.concurrent.withLock
import app.chat.outgoing.SendMessageEvent
import app.chat.outgoing.SendMessageParam
import app.sdk.im.api.chat.target.MessageTarget
import com.talrorel.core.common.chat.model.LDSendStatus
import imstub.ImPeer
import imstub.ImTestSdk
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol
import com.talrorel.core.impl.chat.runtime.LDProtoStateEventManager
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import com.talrorel.core.impl.protocol.model.OutgoingMessage
import com.talrorel.core.impl.protocol.receive.LDAckAwaiter
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/** Sending through the SDK's chat API (ChatMessageGateway -> LDMessageSendManager) to a peer on the IM replacement. */
@RunWith(RobolectricTestRunner::class)
class LDMessageSendTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Each peer created by loginWithPeer, closed in tearDown.
     */
    private val peers = mutableListOf<ImPeer>()

    @After
    fun tearDown(): Unit = runBlocking {
        BootstrapDelegate.getTransport().logout(5_000L)
        peers.forEach { it.close() }
    }

    /** The shared server's SDK, on a device whose default network has internet (what Android reports to the SDK's callback). */
    private fun initialize() {
        ImTestSdk.initialize()
        ImTestSdk.reportInternet()
    }

    /** Logs [userId] in through the SDK; returns a peer logged in as [peerId]. */
    private fun loginWithPeer(userId: String, peerId: String): ImPeer = runBlocking {
        initialize()
        assertTrue(BootstrapDelegate.getTransport().loginWithToken(ImTestSdk.server.issueToken(userId, "U$userId", "")).isSuccess)
        ImPeer(ImTestSdk.server.wsUrl(), ImTestSdk.server.issueToken(peerId, "P$peerId", "")).login().also { peers += it }
    }

    /**
     * Polls every 20 ms until condition holds, and throws once timeoutMs has passed.
     */
    private fun waitUntil(timeoutMs: Long = 25_000L, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            // Runs pending main-looper work on each poll; callbacks posted to the main looper
            // would not run while this thread waits.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun textReachesThePeerAndEndsSent() {
        val peer = loginWithPeer("71001", "71002")
        val api = BootstrapDelegate.config
        val states = CopyOnWriteArrayList<LDSendStatus>()
        api.addListener(object : ChatMessageListener {
            override fun messageSendStateChanged(conversationId: String, messageId: String, state: LDSendStatus) {
                states += state
            }
        })
        val events = CopyOnWriteArrayList<SendMessageEvent>()
        val taskId = api.sendMessage(SendMessageParam.Text(MessageTarget.Chat("71002"), "hello")) { events += it }
        // Waits for either end event, so a failure ends the wait and shows in the next assertion's
        // message.
        waitUntil { events.any { it is SendMessageEvent.Acked || it is SendMessageEvent.Failed } }
        // distinct() collapses repeats. The send must pass these four states in order, with no
        // retry.
        assertEquals(events.toString(), listOf("Queued", "Started", "Dispatched", "Acked"), events.map { it.javaClass.simpleName }.distinct())
        val messageId = events.last().messageId!!
        // The task id is text- followed by the message id.
        assertEquals("text-$messageId", taskId)
        val received = peer.await { it.hasChatMessage() }
        assertEquals(messageId, received.header.messageId)
        assertEquals("hello", received.chatMessage.content)
        assertEquals("71001", received.chatMessage.senderId)
        // The ack also reaches storage (state event manager): the row ends SENT and the chat listener is told.
        waitUntil { LDSendStatus.SENT in states }
        val row = runBlocking { api.findLocalMessage(messageId) } as LDTextMessage
        assertEquals(LDSendStatus.SENT, row.sendStatus)
        assertEquals("hello", row.text)
        // Success removes the task from the store (written and removed by task id), so no restart recovers it.
        assertTrue(taskId !in OutgoingTaskStore.lock.withLock { OutgoingTaskStore.readAll() })
    }

    @Test
    fun replyMentionAndCustomCarryTheirDataAndShareCardFailsAtOnce() {
        val peer = loginWithPeer("71003", "71004")
        val api = BootstrapDelegate.config
        val events = CopyOnWriteArrayList<SendMessageEvent>()
        val first = sendAndAwaitAck(api, SendMessageParam.Text(MessageTarget.Chat("71004"), "first"), events)
        val quoted = runBlocking { api.findLocalMessage(first) }
        // Sends a mention, the quoted first message and extra padded with spaces; the peer
        // receives extra trimmed.
        val reply = sendAndAwaitAck(api, SendMessageParam.Text(MessageTarget.Chat("71004"), "re", listOf(Mention("71004", "P")), quoted, " {\"k\":1} "), events)
        val wire = peer.await { it.header.messageId == reply }.chatMessage
        assertEquals(first, wire.quote.messageId)
        assertEquals("first", wire.quote.content)
        assertEquals("71004", wire.atUserListList.single().userId)
        assertEquals("{\"k\":1}", wire.extra)
        assertEquals(first, (runBlocking { api.findLocalMessage(reply) } as LDTextMessage).quote?.quoteMessageId)
        val custom = sendAndAwaitAck(api, SendMessageParam.Custom(MessageTarget.Chat("71004"), extra = "{}"), events)
        // A Custom parameter goes out with the CUSTOMIZED message type.
        assertEquals(Chat.ChatMessageType.CUSTOMIZED_VALUE, peer.await { it.header.messageId == custom }.chatMessage.messageType)
        // A share card cannot be built (MessageBuilder): the gateway reports MESSAGE_SEND_FAILED at once.
        val card = LDShareCardPayload(LDShareCardType.User, "71004", "P", "", "")
        // The failure is reported during sendMessage itself; the task id is immediate-failed-
        // followed by the clientMessageId.
        val taskId = api.sendMessage(SendMessageParam.ShareCard(MessageTarget.Chat("71004"), card, clientMessageId = "c1")) { events += it }
        assertEquals("immediate-failed-c1", taskId)
        assertEquals(LDSdkError.MESSAGE_SEND_FAILED, (events.last() as SendMessageEvent.Failed).failure.sdkError)
        // With nobody logged in the SDK's own error is passed on unchanged.
        runBlocking { BootstrapDelegate.getTransport().logout(5_000L) }
        api.sendMessage(SendMessageParam.Text(MessageTarget.Chat("71004"), "late")) { events += it }
        assertEquals(LDSdkError.SDK_USER_SCOPE_NOT_READY, (events.last() as SendMessageEvent.Failed).failure.sdkError)
    }

    @Test
    fun fileAndImageAreUploadedThenSentWithTheirUrls() {
        val peer = loginWithPeer("71011", "71012")
        val api = BootstrapDelegate.config
        val events = CopyOnWriteArrayList<SendMessageEvent>()
        val file = File(app.cacheDir, "note.txt").apply { writeText("file body") }
        val fileId = sendAndAwaitAck(api, SendMessageParam.File(MessageTarget.Chat("71012"), Uri.fromFile(file).toString()), events)
        val fileMedia = peer.await { it.header.messageId == fileId }.chatMessage.media
        assertEquals((events.last() as SendMessageEvent.Acked).remoteUrl, fileMedia.url)
        // 9 is the byte length of "file body".
        assertEquals(9L, fileMedia.fileSize)
        // The file keeps its name and type: on the wire, in its object key and in the sender's stored row.
        assertEquals(listOf("note.txt", "text/plain", "txt"), listOf(fileMedia.fileName, fileMedia.mimeType, fileMedia.url.substringAfterLast('.')))
        assertEquals("note.txt", (runBlocking { api.findLocalMessage(fileId) } as FileMessage).attachmentFileName)
        val image = File(app.cacheDir, "pic.jpg").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val imageId = sendAndAwaitAck(api, SendMessageParam.Image(MessageTarget.Chat("71012"), Uri.fromFile(image).toString()), events)
        val acked = events.last() as SendMessageEvent.Acked
        val wire = peer.await { it.header.messageId == imageId }.chatMessage
        assertEquals(Chat.ChatMessageType.IMAGE_VALUE, wire.messageType)
        // The wire frame carries the URLs from the Acked event and the image's size, 64 by 48.
        assertEquals(listOf(acked.remoteUrl, acked.thumbUrl, 64, 48), listOf(wire.media.url, wire.media.thumbnailUrl, wire.media.width, wire.media.height))
    }

    /**
     * Sends [param] and waits for this task's end event; other tasks' events in the shared list
     * are ignored. Returns the message id, and check throws if the send failed.
     */
    private fun sendAndAwaitAck(api: ChatMessageApi, param: SendMessageParam, events: MutableList<SendMessageEvent>): String {
        val taskId = api.sendMessage(param) { events += it }
        waitUntil { events.any { it.taskId == taskId && (it is SendMessageEvent.Acked || it is SendMessageEvent.Failed) } }
        val last = events.last { it.taskId == taskId }
        check(last is SendMessageEvent.Acked) { "not acked: $last" }
        return last.messageId!!
    }

    @Test
    fun connectionDropMidSendIsRetriedAndSentOnce() {
        val peer = loginWithPeer("71005", "71006")
        val events = CopyOnWriteArrayList<SendMessageEvent>()
        BootstrapDelegate.config.sendMessage(SendMessageParam.Text(MessageTarget.Chat("71006"), "again")) { event ->
            // The long connection drops right as the first attempt starts (and comes back by itself).
            if (event is SendMessageEvent.Started && events.none { it is SendMessageEvent.Started }) {
                // Only on the first Started, so the reconnect happens once.
                LDWsLongConnectionManager.requestReconnect(true, "test")
            }
            events += event
        }
        waitUntil { events.any { it is SendMessageEvent.Acked || it is SendMessageEvent.Failed } }
        // Consecutive repeats are collapsed, keeping each name that differs from the one before.
        // Queued and Started appearing twice shows the first attempt went back to the queue before
        // one dispatch and ack.
        assertEquals(events.toString(), listOf("Queued", "Started", "Queued", "Started", "Dispatched", "Acked"),
            events.map { it.javaClass.simpleName }.filterIndexed { i, n -> i == 0 || n != events[i - 1].javaClass.simpleName })
        val messageId = events.last().messageId
        assertEquals(messageId, peer.await { it.hasChatMessage() }.header.messageId)
        Thread.sleep(300)
        // After the awaited frame, no chat frame remains 300 ms later, so the message was
        // delivered once.
        assertTrue(peer.frames.none { it.hasChatMessage() })
    }

    @Test
    fun retryStartingWhileTheConnectionIsStillDownWaitsForItsNextTurn() = runBlocking {
        loginWithPeer("71013", "71014")
        // The long connection goes down and stays down (a manual disconnect is not followed by a reconnect).
        LDWsLongConnectionManager.disconnect()
        val manager = LDMessageSendManager()
        // A task already waiting to retry, with one retry counted.
        val task = MessageTask("text-q1", "q1", LDSendTaskType.TEXT, 1L, 1L, LDSendTaskStatus.WAITING_RETRY, "71014", "71013", "71014", "later", 1L, retryCount = 1)
        OutgoingTaskStore.addTask(task)
        val events = CopyOnWriteArrayList<SendMessageEvent>()
        // The connection is down, so the run leaves the task in WAITING_RETRY and raises
        // retryCount from 1 to 2.
        manager.runTask(task.taskId) { events += it }
        val queued = manager.findTask(task.taskId)!!
        assertEquals(events.toString(), LDSendTaskStatus.WAITING_RETRY to 2, queued.status to queued.retryCount)
        // Its next run is registered as soon as it is scheduled, so no other trigger starts a second one meanwhile.
        assertTrue(manager.runningJobs[task.taskId]?.isActive == true)
    }

    @Test
    fun anAckEndsASecondWaitForItsMessageAfterTheFirstWaitHasGone() = runBlocking {
        val first = launch { LDAckAwaiter.awaitAck("71015", "ack-twice", 5_000L) }
        val second = async { LDAckAwaiter.awaitAck("71015", "ack-twice", 5_000L) }
        // Lets both coroutines start before the first is cancelled.
        yield() // both are waiting
        first.cancelAndJoin()
        // An ack frame with status 0 for the same message id, fed in as if it came from the
        // connection.
        val ack = IMProtocol.IMMessage.newBuilder().setHeader(IMProtocol.MessageHeader.newBuilder().setMessageId("ack-twice"))
            .setAckRec(Chat.AckMessage.newBuilder().setStatus(0)).build()
        LDProtoStateEventManager.onProtocolEvent(OutgoingMessage(LDProtocolEventType.ACK, payload = ack.toByteArray()))
        // The cancelled first waiter must not consume the ack: the second still receives true.
        assertTrue(second.await())
    }

    @Test
    fun watchdogFailsASendStillRunningAfterItsTimeWithSendTimeout() = runTest {
        initialize()
        val manager = LDMessageSendManager()
        val task = MessageTask("text-w1", "w1", LDSendTaskType.TEXT, 1L, 1L, LDSendTaskStatus.DISPATCHING, "71010", "71009", "71010", "slow", 1L)
        OutgoingTaskStore.addTask(task)
        val run = Job().also { manager.runningJobs[task.taskId] = it }
        val events = CopyOnWriteArrayList<SendMessageEvent>()
        manager.listeners[task.taskId] = { events += it }
        manager.startWatchdog(task) // its 60 s pass in virtual time
        // When the time runs out the watchdog cancels the run, emits exactly one Failed with
        // SEND_TIMEOUT and marks the task FAILED.
        assertTrue(run.isCancelled)
        assertEquals(LDSdkError.SEND_TIMEOUT, (events.single() as SendMessageEvent.Failed).failure.sdkError)
        assertEquals(LDSendTaskStatus.FAILED, OutgoingTaskStore.lock.withLock { OutgoingTaskStore.readAll() }[task.taskId]?.status)
    }

    @Test
    fun sendInterruptedByARestartIsFailedAtTheNextLogin() {
        // A task left in DISPATCHING, as a send that was cut off.
        val task = MessageTask("text-r1", "r1", LDSendTaskType.TEXT, 1L, 1L, LDSendTaskStatus.DISPATCHING, "71008", "71007", "71008", "lost", 1L)
        // What the previous process left: the task as the send manager wrote it (the app files survive a restart).
        initialize()
        OutgoingTaskStore.addTask(task)
        // Logging in finds the unfinished task and fails both the task and its local row; the row
        // keeps the text lost.
        loginWithPeer("71007", "71008")
        waitUntil { OutgoingTaskStore.lock.withLock { OutgoingTaskStore.readAll() }["text-r1"]?.status == LDSendTaskStatus.FAILED }
        val row = runBlocking { BootstrapDelegate.config.findLocalMessage("r1") } as LDTextMessage
        assertEquals(LDSendStatus.FAILED, row.sendStatus)
        assertEquals("lost", row.text)
    }
}
