package app.helper.chat

import app.chat.data.ChatMessageData
import app.friend.data.entity.MessageEntity
import app.util.ContactHelper
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ReplyMessage
import com.talrorel.core.common.chat.payload.LDQuoteMessageState

/** The id listeners and the public API know a stored message by: its client id. */
fun MessageEntity.publicMessageId(): String = clientMsgId

/**
 * The quote carried by an incoming message, merged over the quote stored with its local echo:
 * fields the payload leaves empty keep the stored values, and a recall is sticky.
 */
fun ReplyMessage.toQuoteInfo(existing: ChatMessageData?): ChatMessageData {
    val revoked = recalled == 1 || existing?.revoked == true
    return ChatMessageData(
        quoteMessageId = messageId.takeIf { it.isNotBlank() } ?: existing?.quoteMessageId,
        type = ContactHelper.toMessageType(typeValue),
        quoteSenderId = senderId.takeIf { it.isNotBlank() } ?: existing?.quoteSenderId,
        quoteSenderName = senderName.takeIf { it.isNotBlank() } ?: existing?.quoteSenderName,
        quoteContent = content.takeIf { it.isNotBlank() } ?: existing?.quoteContent,
        quoteMediaUrl = mediaInfo.url.takeIf { it.isNotBlank() } ?: existing?.quoteMediaUrl,
        quoteTimestamp = sentAt.takeIf { it > 0L } ?: existing?.quoteTimestamp,
        revoked = revoked,
        quoteMessageState = if (revoked) LDQuoteMessageState.REVOKED else existing?.quoteMessageState ?: LDQuoteMessageState.NORMAL,
        mediaUrl = mediaInfo.url.takeIf { it.isNotBlank() } ?: existing?.mediaUrl,
        thumbnailUrl = mediaInfo.thumbnailUrl.takeIf { it.isNotBlank() } ?: existing?.thumbnailUrl,
        fileName = mediaInfo.fileName.takeIf { it.isNotBlank() } ?: existing?.fileName,
        fileSize = mediaInfo.fileSize.takeIf { it > 0L } ?: existing?.fileSize,
        duration = mediaInfo.duration.takeIf { it > 0L } ?: existing?.duration
    )
}
