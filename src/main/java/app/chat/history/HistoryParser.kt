/*
 * Turns a HistoryMessages batch into decoded IM messages plus delivery and read-receipt states.
 * Bad entries are dropped and counted rather than failing the whole batch.
 */
package app.chat.history

import com.letu.solutions.model.netty.v2.protobuf.IMProtocol
import app.util.ContactHelper
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.HistoryMessages

/**
 * An entry is kept only if it parses, has a header with a non-blank messageId, and
 * ContactHelper.shouldSkip returns false. With 10 entries of which 2 fail, malformedCount is 2.
 * Delivery state is dropped for a blank convId or a negative seq. Receipts are dropped for a blank
 * userId or a negative readSeq, and a blank extra becomes null.
 */
fun parseHistory(historyMessages: HistoryMessages): LDParsedHistoryMessages {
    val messages =
        historyMessages.messagesList.mapNotNull { messageBytes ->
            runCatching { IMProtocol.IMMessage.parseFrom(messageBytes) }
                .getOrNull()
                ?.takeIf { it.hasHeader() }
                ?.takeIf { it.header.messageId.isNotBlank() }
                ?.takeIf { !ContactHelper.shouldSkip(it) }
        }
    // Entries that fail to parse or are filtered out count as malformed.
    return LDParsedHistoryMessages(
        messages = messages,
        totalCount = historyMessages.messagesCount,
        malformedCount = (historyMessages.messagesCount - messages.size).coerceAtLeast(0),
        deliveryState =
            historyMessages.deliveryState
                .takeIf { it.convId.isNotBlank() && it.seq >= 0L }
                ?.let { ConversationId(it.convId, it.seq) },
        readStates =
            historyMessages.readStatesList.mapNotNull { receipt ->
                receipt.userId
                    .takeIf { it.isNotBlank() && receipt.readSeq >= 0L }
                    ?.let { userId ->
                        ReadReceipt(userId, receipt.readSeq, receipt.extra.takeIf { value -> value.isNotBlank() })
                    }
            },
    )
}

/** [parseHistory] under the object names its callers use. */
object HistoryParser {
    /**
     * The fully qualified call reaches the top-level function; an unqualified call here would
     * recurse into this method.
     */
    fun parseHistory(historyMessages: HistoryMessages): LDParsedHistoryMessages = app.chat.history.parseHistory(historyMessages)

    fun parse(historyMessages: HistoryMessages): LDParsedHistoryMessages = parseHistory(historyMessages)
}
