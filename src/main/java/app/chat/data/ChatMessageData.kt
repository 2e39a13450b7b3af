package app.chat.data

import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.payload.LDQuoteMessageState

/** Snapshot of a quoted message, as ChatProtoCodec stores it with the quoting message. */
data class ChatMessageData(
    val quoteMessageId: String?,
    val type: LDChatMessageType,
    val quoteSenderId: String?,
    val quoteSenderName: String?,
    val quoteContent: String?,
    val quoteMediaUrl: String?,
    val quoteTimestamp: Long?,
    val revoked: Boolean,
    val quoteMessageState: LDQuoteMessageState,
    val mediaUrl: String?,
    val thumbnailUrl: String?,
    val fileName: String?,
    val fileSize: Long?,
    val duration: Long?,
)
