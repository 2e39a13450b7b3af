/*
 * Checks ChatMessageBuilder.fromSource, which turns stored rows into messages, and
 * MessageBuilder.build, which builds outgoing records. The first test covers read states derived
 * from the delivered and read watermarks, a pending row, and a share card row without a card. The
 * second covers client id generation, a quote of an unknown message, and a rejected blank
 * receiver.
 */
package app.chat.builder

import app.chat.message.LDImageMessage
import app.chat.message.LDTextMessage
import app.chat.message.LDUnknownMessage
import app.chat.outgoing.SendMessageParam
import app.friend.data.entity.MessageEntity
import app.message.outgoing.MessageBuilder
import app.message.outgoing.OutgoingPayload
import app.sdk.im.api.chat.target.MessageTarget
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageBuildersTest {
    /**
     * Each row's clientMsgId is "c" plus its seq. A row sent by "me" goes to "peer", and any other
     * sender's row goes to "me".
     */
    private fun row(seq: Long?, sender: String = "me", status: Int = 2, type: Int = Chat.ChatMessageType.TEXT_VALUE) = MessageEntity(
        clientMsgId = "c$seq", conversationId = "peer", senderId = sender, receiverId = if (sender == "me") "peer" else "me",
        messageType = type, content = "hi", seq = seq, localTime = 1L, orderKey = 1L, direction = 0, sendStatus = status,
        transferStage = 0, progress = 0, createdAt = 1L, updatedAt = 1L,
    )

    @Test
    fun storedRowsGetTheirReadStateFromTheWatermarks() {
        // With delivered 15 and read 10, seq 8 is READ, 12 is DELIVERED and 20 is UNKNOWN. A
        // peer's row stays UNKNOWN even at seq 8.
        fun state(r: MessageEntity) = ChatMessageBuilder.fromSource(r, "me", deliveredSeq = 15, readSeq = 10).readState
        assertEquals(LDSingleChatReadState.READ, state(row(8)))
        assertEquals(LDSingleChatReadState.DELIVERED, state(row(12)))
        assertEquals(LDSingleChatReadState.UNKNOWN, state(row(20)))
        assertEquals(LDSingleChatReadState.UNKNOWN, state(row(8, sender = "peer")))
        // A row with no seq and status 9 comes out PENDING and is still a text message carrying
        // its content.
        val pending = ChatMessageBuilder.fromSource(row(null, status = 9), "me", 15, 10)
        assertEquals(LDSendStatus.PENDING, pending.sendStatus)
        assertEquals("hi", (pending as LDTextMessage).text)
        // A share card row without a card payload becomes an unknown message.
        assertTrue(ChatMessageBuilder.fromSource(row(3, type = Chat.ChatMessageType.SHARE_CARD_VALUE), "me", 0, 0) is LDUnknownMessage)
    }

    @Test
    fun eachOutgoingMessageGetsItsOwnClientIdAndUnknownQuotesGoAsText() {
        val builder = MessageBuilder()
        val target = MessageTarget.Chat("peer")
        // The cast means a text param must build a Content payload.
        fun clientId(p: SendMessageParam) = (builder.build(p, "me") as OutgoingPayload.Content).record.clientMsgId
        val first = clientId(SendMessageParam.Text(target, "a"))
        // Two sends get different generated ids, and the id is not the receiver's id.
        assertNotEquals(first, clientId(SendMessageParam.Text(target, "b")))
        assertNotEquals("peer", first)
        // A clientMessageId supplied by the caller is kept as it is.
        assertEquals("mine", clientId(SendMessageParam.Text(target, "c", clientMessageId = "mine")))
        val unknown = ChatMessageBuilder.fromSource(row(3, type = 99), "me", 0, 0)
        val reply = (builder.build(SendMessageParam.Text(target, "re", message = unknown), "me") as OutgoingPayload.Content).record.reply!!
        // Quoting a message of unknown type records the quote with the text type.
        assertEquals(Chat.ChatMessageType.TEXT_VALUE, reply.messageType)
        // A blank receiver id fails with an LDSdkException carrying RECEIVER_ID_REQUIRED.
        val error = runCatching { builder.build(SendMessageParam.Text(MessageTarget.Chat(" "), "x"), "me") }.exceptionOrNull()
        assertEquals(LDSdkError.RECEIVER_ID_REQUIRED, (error as LDSdkException).sdkError)
    }
}
