/*
 * Each kind is a thin wrapper around a flat record of ids, content, extra and reply data, so a
 * when over OutgoingPayload handles Content, Media and File.
 */
package app.message.outgoing

import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessageType
import com.talrorel.core.common.chat.mention.Mention
import core.chat.send.ReplyInfo

/** What MessageBuilder makes of a send param: one record per kind of outgoing message. */
sealed class OutgoingPayload {
    data class Content(val record: ContentRecord) : OutgoingPayload()

    data class Media(val record: MediaRecord) : OutgoingPayload()

    data class File(val record: FileRecord) : OutgoingPayload()
}

/**
 * Content may be null, mentions default to empty, and type defaults to the TEXT chat message type
 * number.
 */
data class ContentRecord(
    val clientMsgId: String,
    val conversationId: String,
    val senderId: String,
    val receiverId: String,
    val content: String?,
    val extra: String?,
    val reply: ReplyInfo?,
    val at: List<Mention> = emptyList(),
    val type: Int = ChatMessageType.TEXT.number,
)

/**
 * Content defaults to empty text, the attachment URL may be null while its MIME type is required,
 * and the thumbnail URL is optional.
 */
data class MediaRecord(
    val clientMsgId: String,
    val conversationId: String,
    val attachmentRawUrl: String?,
    val senderId: String,
    val receiverId: String,
    val content: String = "",
    val attachmentMimeType: String,
    val attachmentThumbRawUrl: String? = null,
    val extra: String?,
    val type: Int,
    val reply: ReplyInfo?,
)

/**
 * Unlike MediaRecord, content is required and there is no thumbnail URL.
 */
data class FileRecord(
    val clientMsgId: String,
    val conversationId: String,
    val attachmentRawUrl: String?,
    val senderId: String,
    val receiverId: String,
    val content: String,
    val attachmentMimeType: String,
    val extra: String?,
    val type: Int,
    val reply: ReplyInfo?,
)

/** The quoted message's attachment, as the reply data carries it. */
data class AttachmentInfo(
    val rawUrl: String?,
    val thumbRawUrl: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
    val durationSec: Long?,
)
