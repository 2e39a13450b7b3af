package app.helper.ext

import app.chat.codec.ChatProtoCodec
import app.chat.data.ChatMessageData
import app.util.ContactHelper
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.QuoteMessage
import com.talrorel.core.common.chat.payload.LDQuoteMessageState
import core.chat.send.ReplyInfo

/** The quoted message of an outgoing one in the stored quote layout (what ChatProtoCodec.decodeQuote reads back). */
fun ReplyInfo.toProto(): QuoteMessage = QuoteMessage.parseFrom(
    ChatProtoCodec.encodeQuote(
        ChatMessageData(
            quoteMessageId = messageId,
            type = ContactHelper.toMessageType(messageType),
            quoteSenderId = senderId,
            quoteSenderName = senderName,
            quoteContent = content,
            quoteMediaUrl = fileUrl,
            quoteTimestamp = sentAt,
            revoked = recalled,
            quoteMessageState = if (recalled) LDQuoteMessageState.REVOKED else LDQuoteMessageState.NORMAL,
            mediaUrl = fileUrl,
            thumbnailUrl = thumbnail,
            fileName = null,
            fileSize = size,
            duration = duration,
        )
    )
)
