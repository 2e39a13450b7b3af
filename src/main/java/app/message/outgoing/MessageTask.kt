package app.message.outgoing

import com.talrorel.core.impl.protocol.send.LDSendTaskStatus
import com.talrorel.core.impl.protocol.send.LDSendTaskType
import core.chat.send.ReplyInfo

/**
 * One outgoing message as LDMessageSendManager runs it; kept in memory and, through
 * OutgoingTaskStore, in im_outgoing_tasks.json keyed by [taskId] ("text-"/"share-card-"/"media-"/"file-" + messageId).
 */
data class MessageTask(
    val taskId: String,
    val messageId: String,
    val type: LDSendTaskType,
    val createdAt: Long,
    val updatedAt: Long,
    val status: LDSendTaskStatus,
    val conversationId: String,
    val senderId: String,
    val receiverId: String,
    val content: String,
    val clientTime: Long,
    val extra: String? = null,
    val replyInfo: ReplyInfo? = null,
    val messageType: Int? = null,
    val mimeType: String? = null,
    val fileName: String? = null,
    val size: Long? = null,
    val localUri: String? = null,
    val remoteUrl: String? = null,
    val original: Boolean = false,
    val contentBytes: ByteArray? = null,
    val duration: Long? = null,
    val thumbKey: String? = null,
    val thumbUrl: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val mentions: List<String> = emptyList(),
    val retryCount: Int = 0,
    val nextRetryAt: Long? = null,
    val failureMessage: String? = null,
    /** Sent when [content] is blank (DefaultMessageCodec). */
    val fallbackContent: String? = null,
    /** ChatMessage.local_id on the wire. */
    val localId: Long = 0L,
)
