/*
 * Holds one parsed history batch: the kept messages, total and malformed counts, and the delivery
 * and read states.
 */
package app.chat.history

import com.letu.solutions.model.netty.v2.protobuf.IMProtocol
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessage as ChatMessageBody

data class LDParsedHistoryMessages(
    val messages: List<IMProtocol.IMMessage>,
    val totalCount: Int,
    val malformedCount: Int,
    val deliveryState: ConversationId?,
    val readStates: List<ReadReceipt>,
) {
    /**
     * Keeps order and count; per protobuf getters, an unset chatMessage yields its default
     * instance.
     */
    fun toMessageList(): List<ChatMessageBody> = messages.map { it.chatMessage }
}
