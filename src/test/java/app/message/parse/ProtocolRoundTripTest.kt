package app.message.parse

import android.app.Application
import app.im.protocol.encode.DefaultMessageCodec
import app.message.outgoing.MessageTask
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessageType
import com.letu.solutions.model.netty.v2.protobuf.common.Common.DevicePlatform
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import com.talrorel.core.impl.protocol.send.LDSendTaskStatus
import com.talrorel.core.impl.protocol.send.LDSendTaskType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Frames built by the encoder come out of the parser as the events the runtime routes on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProtocolRoundTripTest {

    @Test
    fun authFrameRoundTrip() {
        val events = DefaultProtocolParser.parse(DefaultMessageCodec.buildAuthMessage("tok-1"))
        assertEquals(1, events.size)
        val frame = IMMessage.parseFrom(events[0].payload)
        // A login request is not an event the client handles.
        assertEquals(LDProtocolEventType.UNKNOWN, events[0].type)
        assertEquals(frame.header.messageId, events[0].messageId)
        assertEquals(IMMessage.BodyCase.AUTH_REQUEST, frame.bodyCase)
        assertEquals("tok-1", frame.authRequest.token)
        assertEquals(DevicePlatform.MOBILE, frame.authRequest.platform)
    }

    @Test
    fun textChatFrameRoundTrip() {
        val task = MessageTask(
            taskId = "text-m1", messageId = "m1", type = LDSendTaskType.TEXT, createdAt = 1L, updatedAt = 1L,
            status = LDSendTaskStatus.QUEUED, conversationId = "20002", senderId = "10001", receiverId = "20002",
            content = "hello", clientTime = 1L, mentions = listOf("20002"), localId = 7L,
        )
        val bytes = DefaultMessageCodec.buildChatMessage(task, null, null, null, null, null, null)
        val events = DefaultProtocolParser.parse(bytes)
        assertEquals(1, events.size)
        assertEquals(LDProtocolEventType.MESSAGE, events[0].type)
        // The chat header carries the task's own message id.
        assertEquals("m1", events[0].messageId)
        val chat = IMMessage.parseFrom(events[0].payload).chatMessage
        assertEquals(ChatMessageType.TEXT.number, chat.messageType)
        assertEquals("10001", chat.senderId)
        assertEquals("20002", chat.receiverId)
        assertEquals("hello", chat.content)
        assertEquals(7L, chat.localId)
        assertEquals(listOf("20002"), chat.atUserListList.map { it.userId })
        assertEquals(false, chat.hasMedia())
        assertEquals(events[0].timestamp, chat.timestamp)
    }
}
