/*
 * Checks HistoryParser.parseHistory on one batch. The batch holds a good entry, an entry with an
 * empty message id, bytes that do not parse, a delivery state, and two read states, one with an
 * empty user id.
 */
package app.chat.history

import com.google.protobuf.ByteString
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryParserTest {
    @Test
    fun historyKeepsEntriesWithIdsAndCountsTheRestMalformed() {
        // Each entry's content is its id, so the parsed list shows which entries were kept.
        fun entry(id: String) = IMProtocol.IMMessage.newBuilder()
            .setHeader(IMProtocol.MessageHeader.newBuilder().setMessageId(id))
            .setChatMessage(Chat.ChatMessage.newBuilder().setSenderId("u1").setReceiverId("u2").setContent(id))
            .build().toByteString()
        val history = IMProtocol.HistoryMessages.newBuilder()
            .addMessages(entry("a")).addMessages(entry("")).addMessages(ByteString.copyFrom(byteArrayOf(0x7f)))
            .setDeliveryState(Chat.ConversationSyncRequest.newBuilder().setConvId("d:u1_u2").setSeq(9))
            .addReadStates(IMProtocol.ReadState.newBuilder().setUserId("u2").setReadSeq(7).setExtra(" "))
            .addReadStates(IMProtocol.ReadState.newBuilder().setUserId("").setReadSeq(8))
            .build()
        val parsed = HistoryParser.parseHistory(history)
        assertEquals(listOf("a"), parsed.toMessageList().map { it.content })
        // The empty-id entry and the unparseable byte both count, which gives 2.
        assertEquals(2, parsed.malformedCount)
        // The delivery state's conversation id and seq 9 carry through unchanged.
        assertEquals(ConversationId("d:u1_u2", 9), parsed.deliveryState)
        // The read state with an empty user id is dropped, and the blank extra " " becomes null.
        assertEquals(listOf(ReadReceipt("u2", 7, null)), parsed.readStates)
    }
}
