package core.chat.send

/** The quoted message that travels with an outgoing one (the wire ReplyMessage's fields). */
data class ReplyInfo(
    val messageId: String?,
    val messageType: Int,
    val senderId: String,
    val content: String,
    val sentAt: Long?,
    val recalled: Boolean,
    val conversationId: String? = null,
    val receiverId: String? = null,
    val senderName: String = "",
    val fileUrl: String? = null,
    val thumbnail: String? = null,
    val mimeType: String? = null,
    val size: Long? = null,
    val duration: Long? = null,
)
