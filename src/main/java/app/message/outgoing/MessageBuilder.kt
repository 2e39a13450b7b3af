/*
 * Turns a SendMessageParam into an OutgoingPayload for the sender. build first checks the receiver
 * id, trims the extra field and settles the client message id. When the param quotes an earlier
 * message, build converts it with toReplyInfo. The param's subtype then picks a Content, Media or
 * File record carrying the matching protobuf type number. toReplyInfo gathers attachment fields
 * from whichever message subclasses have them, and every URL stored goes through encodeId to
 * MediaUrlResolver.toRelativePath.
 */
package app.message.outgoing

import app.media.MediaUrlResolver
import com.talrorel.core.common.error.toSdkException
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessageType
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.error.LDSdkError
import app.chat.message.LDAudioMessage as AudioMessage
import app.chat.message.CustomMessage
import app.chat.message.EmojiMessage
import app.chat.message.FileMessage
import app.chat.message.LDImageMessage as ImageMessage
import app.chat.message.ChatMessage as Message
import app.chat.message.LDShareCardMessage as ShareCardMessage
import app.chat.message.LDTextMessage as TextMessage
import app.chat.message.LDUnknownMessage as UnknownMessage
import app.chat.message.LDVideoMessage as VideoMessage
import core.chat.send.ReplyInfo
import app.chat.outgoing.SendMessageParam
import java.util.UUID

/**
 * Holds no fields, so one instance can serve any number of build calls.
 */
class MessageBuilder {
    /**
     * Validation runs before the subtype dispatch, so a missing receiver fails for every param
     * type.
     */
    fun build(param: SendMessageParam, senderId: String): OutgoingPayload {
        // Null and blank both count as missing: a receiverId of "  " throws RECEIVER_ID_REQUIRED
        // tagged "MessageApi", while " u1 " passes untrimmed.
        val receiverId = param.receiverId?.takeIf { it.isNotBlank() }
            ?: throw LDSdkError.RECEIVER_ID_REQUIRED.toSdkException("MessageApi")
        // A ReplyInfo is built only when the param carries a quoted message; otherwise every
        // record gets reply = null.
        val reply = param.message?.toReplyInfo()
        // Unlike the receiver id, extra is trimmed before being kept: "  {}  " becomes "{}", and
        // whitespace-only text becomes null.
        val extra = param.extra?.trim()?.takeIf { it.isNotEmpty() }
        // Each message gets its own client id (the column is unique): the caller's, else a new one.
        val clientMsgId = param.clientMessageId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()

        // Because this when is used as a value and has no else, it must cover every
        // SendMessageParam subtype. A new subtype will not compile until it gets a branch here.
        return when (param) {
            is SendMessageParam.Text -> OutgoingPayload.Content(
                ContentRecord(
                    clientMsgId = clientMsgId,
                    conversationId = param.conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    content = param.text,
                    extra = extra,
                    reply = reply,
                    at = param.mentions
                )
            )

            is SendMessageParam.Image -> OutgoingPayload.Media(
                MediaRecord(
                    clientMsgId = clientMsgId,
                    conversationId = param.conversationId,
                    attachmentRawUrl = encodeId(null),
                    senderId = senderId,
                    receiverId = receiverId,
                    content = "",
                    attachmentMimeType = "image/*",
                    attachmentThumbRawUrl = encodeId(null),
                    extra = extra,
                    type = ChatMessageType.IMAGE.number,
                    reply = reply
                )
            )

            is SendMessageParam.Audio -> OutgoingPayload.Media(
                MediaRecord(
                    clientMsgId = clientMsgId,
                    conversationId = param.conversationId,
                    attachmentRawUrl = encodeId(null),
                    senderId = senderId,
                    receiverId = receiverId,
                    attachmentMimeType = "audio/*",
                    extra = extra,
                    type = ChatMessageType.AUDIO.number,
                    reply = reply
                )
            )

            is SendMessageParam.Video -> OutgoingPayload.Media(
                MediaRecord(
                    clientMsgId = clientMsgId,
                    conversationId = param.conversationId,
                    attachmentRawUrl = encodeId(null),
                    senderId = senderId,
                    receiverId = receiverId,
                    content = "",
                    attachmentMimeType = "video/*",
                    attachmentThumbRawUrl = encodeId(null),
                    extra = extra,
                    type = ChatMessageType.VIDEO.number,
                    reply = reply
                )
            )

            is SendMessageParam.File -> OutgoingPayload.File(
                FileRecord(
                    clientMsgId = clientMsgId,
                    conversationId = param.conversationId,
                    attachmentRawUrl = encodeId(null),
                    senderId = senderId,
                    receiverId = receiverId,
                    content = "",
                    attachmentMimeType = "application/octet-stream",
                    extra = extra,
                    type = ChatMessageType.FILE.number,
                    reply = reply
                )
            )

            // share cards cannot be built here and always fail
            is SendMessageParam.ShareCard -> throw NullPointerException()

            is SendMessageParam.Custom -> OutgoingPayload.Content(
                ContentRecord(
                    clientMsgId = clientMsgId,
                    conversationId = param.conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    content = null,
                    extra = extra,
                    type = ChatMessageType.CUSTOMIZED.number,
                    reply = reply
                )
            )
        }
    }

    /**
     * Snapshots a quoted message for the outgoing reply field. conversationId is always null and
     * recalled always false, whatever the quoted message holds.
     */
    private fun Message.toReplyInfo(): ReplyInfo {

        // Only the four attachment subclasses yield a URL; text, emoji, custom, share-card and
        // unknown messages give null.
        val media = when (this) {
            is AudioMessage -> attachmentUrl
            is ImageMessage -> attachmentUrl
            is VideoMessage -> attachmentUrl
            is FileMessage -> attachmentUrl
            else -> null
        }
        // Image and video fall back to the full URL when no thumbnail exists, e.g. a video with a
        // null thumb and url "v.mp4" gets thumb "v.mp4".
        val thumb = when (this) {
            is ImageMessage -> attachmentThumbUrl ?: attachmentUrl
            is VideoMessage -> attachmentThumbUrl ?: attachmentUrl
            else -> null
        }
        val mimeType = when (this) {
            is AudioMessage -> this.attachmentMimeType
            is ImageMessage -> this.attachmentMimeType
            is VideoMessage -> this.attachmentMimeType
            is FileMessage -> this.attachmentMimeType
            else -> null
        }
        // Audio is left out, so a quoted audio message never carries a size.
        val sizeBytes = when (this) {
            is ImageMessage -> this.attachmentSizeBytes
            is VideoMessage -> this.attachmentSizeBytes
            is FileMessage -> this.attachmentSizeBytes
            else -> null
        }
        // Only audio and video report a duration.
        val durationSec = when (this) {
            is AudioMessage -> this.attachmentDurationSec
            is VideoMessage -> this.attachmentDurationSec
            else -> null
        }
        // A text message leaves all five values null, so attachmentInfo is null. A single non-null
        // value, such as a mime type alone, is enough to build it.
        val attachmentInfo = if (media != null || thumb != null || mimeType != null || sizeBytes != null || durationSec != null) {
            AttachmentInfo(media, thumb, mimeType, sizeBytes, durationSec)
        } else {
            null
        }
        // The server id wins over the client id and blanks are skipped: serverMsgId "" with
        // clientMsgId "c1" gives "c1", and both blank gives null.
        val currentId = serverMsgId?.takeIf { it.isNotBlank() } ?: clientMsgId.takeIf { it.isNotBlank() }
        // Every local type maps to a protobuf number; UNKNOWN is sent as TEXT (UNRECOGNIZED has no number).
        val messageType = when (this.messageType) {
            LDChatMessageType.TEXT -> ChatMessageType.TEXT.number
            LDChatMessageType.AUDIO -> ChatMessageType.AUDIO.number
            LDChatMessageType.IMAGE -> ChatMessageType.IMAGE.number
            LDChatMessageType.VIDEO -> ChatMessageType.VIDEO.number
            LDChatMessageType.FILE -> ChatMessageType.FILE.number
            LDChatMessageType.EMOJI -> ChatMessageType.EMOJI.number
            LDChatMessageType.CUSTOM -> ChatMessageType.CUSTOMIZED.number
            LDChatMessageType.SHARE_CARD -> ChatMessageType.SHARE_CARD.number
            LDChatMessageType.UNKNOWN -> ChatMessageType.TEXT.number
        }
        // Audio, image and video quotes send empty text, and a share card is represented by its
        // payload title. There is no else branch, so a new Message subclass needs a case here.
        val content = when (this) {
            is TextMessage -> this.text
            is AudioMessage, is ImageMessage, is VideoMessage -> ""
            is FileMessage -> this.content
            is EmojiMessage -> this.content
            is CustomMessage -> this.content
            is UnknownMessage -> this.content
            is ShareCardMessage -> payload.title
        }
        // sentAt keeps serverTime only when it is positive, so 0 or a negative value becomes null.
        // The file and thumbnail URLs are reduced by encodeId.
        return ReplyInfo(
            messageId = currentId,
            messageType = messageType,
            senderId = senderId,
            conversationId = null,
            receiverId = receiverId,
            content = content,
            sentAt = serverTime?.takeIf { it > 0 },
            recalled = false,
            fileUrl = encodeId(attachmentInfo?.rawUrl),
            thumbnail = encodeId(attachmentInfo?.thumbRawUrl),
            mimeType = attachmentInfo?.mimeType,
            size = attachmentInfo?.sizeBytes,
            duration = attachmentInfo?.durationSec
        )
    }

    /**
     * build and toReplyInfo share this function to reduce URLs to relative paths.
     */
    private fun encodeId(input: String?): String? {
        return MediaUrlResolver.toRelativePath(input)
    }
}
