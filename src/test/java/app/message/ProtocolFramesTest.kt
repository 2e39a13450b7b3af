/*
 * Encodes frames with DefaultMessageCodec and parses them back with DefaultProtocolParser. Each
 * frame kind must yield exactly one event of the expected type, and garbage bytes must yield none.
 * A second test checks that OutgoingTaskStore keys tasks by taskId, so adding a task with the same
 * id replaces the stored one.
 */
package app.message

import app.im.protocol.encode.DefaultMessageCodec
import app.message.outgoing.MessageTask
import app.message.outgoing.OutgoingTaskStore
import app.message.parse.DefaultProtocolParser
import app.support.mapping.decodeEnvelope
import base.android.app.AppContext
import androidx.test.core.app.ApplicationProvider
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import com.talrorel.core.impl.protocol.send.LDSendTaskStatus
import com.talrorel.core.impl.protocol.send.LDSendTaskType
import kotlin.concurrent.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolFramesTest {
    /**
     * One queued text task, "text-m1" for message "m1", is shared by both tests.
     */
    private val task = MessageTask(
        taskId = "text-m1", messageId = "m1", type = LDSendTaskType.TEXT, createdAt = 1L, updatedAt = 1L,
        status = LDSendTaskStatus.QUEUED, conversationId = "10002", senderId = "10001", receiverId = "10002",
        content = "hello", clientTime = 1L, mentions = listOf("10002"),
    )

    @Test
    fun encodedFramesParseBackToTheirEventTypes() {
        val chat = DefaultMessageCodec.buildChatMessage(task, null, null, null, null, null, null)
        val events = DefaultProtocolParser.parse(chat)
        assertEquals(LDProtocolEventType.MESSAGE, events.single().type)
        assertEquals("m1", events.single().messageId)
        // decodeEnvelope reads the raw envelope, so the frame type and the chat body can be
        // checked directly.
        val envelope = decodeEnvelope(chat)!!
        // First-commit code dispatches chat frames on this ordinal.
        assertEquals(7, envelope.type.ordinal)
        // The chat body keeps the task's text type and content.
        assertEquals(Chat.ChatMessageType.TEXT_VALUE, envelope.message.chatMessage.messageType)
        assertEquals("hello", envelope.message.chatMessage.content)
        // A read receipt parses as READ, a conversation sync as DELIVERY and a ping as HEARTBEAT.
        assertEquals(LDProtocolEventType.READ, DefaultProtocolParser.parse(DefaultMessageCodec.buildReadReceiptMessage("d:1_2", 5, "1")).single().type)
        assertEquals(LDProtocolEventType.DELIVERY, DefaultProtocolParser.parse(DefaultMessageCodec.buildConversationSyncMessage("d:1_2", 5)).single().type)
        assertEquals(LDProtocolEventType.HEARTBEAT, DefaultProtocolParser.parse(DefaultMessageCodec.buildPingMessage()).single().type)
        // Bytes that do not parse give an empty list instead of throwing.
        assertTrue(DefaultProtocolParser.parse(byteArrayOf(0x7f, 0x01)).isEmpty())
    }

    @Test
    fun pendingTasksAreStoredUnderTheirTaskId() {
        AppContext.setup(ApplicationProvider.getApplicationContext())
        OutgoingTaskStore.addTask(task)
        OutgoingTaskStore.addTask(task.copy(content = "edited"))
        // readAll is called while holding OutgoingTaskStore.lock.
        val stored = OutgoingTaskStore.lock.withLock { OutgoingTaskStore.readAll() }
        // Both adds share "text-m1", so only one key remains, and it holds the later copy's
        // content.
        assertEquals(setOf("text-m1"), stored.keys)
        assertEquals("edited", stored.getValue("text-m1").content)
    }
}
