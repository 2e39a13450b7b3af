/*
 * Input records for the four outgoing message kinds that OutgoingMessageSender takes: text, media,
 * file and share card. All four share the same head of message, conversation, sender and receiver
 * ids, content, client time, optional extra and reply info. The fields after that depend on the
 * kind, and most of them are optional with null defaults.
 */
package app.sdk.im.core.message.send

import android.net.Uri
import com.talrorel.core.common.chat.payload.LDShareCardType
import core.chat.send.ReplyInfo

/**
 * Text is the only kind that carries mentions.
 */
data class TextParam(
    val messageId: String,
    val conversationId: String,
    val senderId: String,
    val receiverId: String,
    val content: String,
    val clientTime: Long,
    val extra: String? = null,
    val replyInfo: ReplyInfo? = null,
    val mentions: List<String> = emptyList(),
    val messageType: Int? = null,
)

/**
 * The source is a local uri or a remoteUrl. The record can also carry an optional thumbnail, pixel
 * dimensions, a duration and a size.
 */
data class MediaParam(
    val messageId: String,
    val conversationId: String,
    val senderId: String,
    val receiverId: String,
    val content: String,
    val clientTime: Long,
    val extra: String? = null,
    val replyInfo: ReplyInfo? = null,
    val messageType: Int? = null,
    val mimeType: String? = null,
    val uri: Uri? = null,
    val remoteUrl: String? = null,
    val duration: Long? = null,
    val thumbKey: String? = null,
    val thumbUrl: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val fileName: String? = null,
    val size: Long? = null,
    val original: Boolean = false,
)

/**
 * Same as media, but without duration, thumbnail or dimensions.
 */
data class FileParam(
    val messageId: String,
    val conversationId: String,
    val senderId: String,
    val receiverId: String,
    val content: String,
    val clientTime: Long,
    val extra: String? = null,
    val replyInfo: ReplyInfo? = null,
    val messageType: Int? = null,
    val mimeType: String? = null,
    val uri: Uri? = null,
    val remoteUrl: String? = null,
    val fileName: String? = null,
    val size: Long? = null,
    val original: Boolean = false,
)

/**
 * The card type and its bytes have no defaults. The generated equals and hashCode compare
 * cardBytes by array identity, not by content.
 */
data class ShareCardParam(
    val messageId: String,
    val conversationId: String,
    val senderId: String,
    val receiverId: String,
    val content: String,
    val clientTime: Long,
    val extra: String? = null,
    val replyInfo: ReplyInfo? = null,
    val cardType: LDShareCardType,
    val cardBytes: ByteArray,
)
