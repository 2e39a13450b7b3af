/*
 * Represents a file chat message as an immutable value under the ChatMessage contract, adding
 * attachment details to the shared fields. Its type is the fixed FILE constant, and a helper
 * computes its summary from the full message on each read.
 */
package app.chat.message

import app.util.ContactHelper
import com.talrorel.core.common.chat.mention.Mention
import app.chat.data.ChatMessageData
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState

/**
 * Every attachment field is nullable, so readers must handle any of them being absent; content, by
 * contrast, is a non-null String.
 */
data class FileMessage(
    override val clientMsgId: String,
    override val serverMsgId: String?,
    override val conversationId: String,
    override val senderId: String,
    override val receiverId: String,
    override val seq: Long?,
    override val isOutgoing: Boolean,
    override val sendStatus: LDSendStatus,
    override val readState: LDSingleChatReadState,
    val content: String,
    val attachmentUrl: String?,
    val attachmentRawUrl: String?,
    val attachmentLocalUri: String?,
    val attachmentMimeType: String?,
    val attachmentFileName: String?,
    val attachmentSizeBytes: Long?,
    val mentions: List<Mention>,
    override val quote: ChatMessageData?,
    override val serverTime: Long?,
    override val localTime: Long,
    override val orderKey: Long,
    override val isArchived: Boolean,
    override val extra: String?
) : ChatMessage {

    override val messageType: LDChatMessageType
        get() = LDChatMessageType.FILE

    override val summary: String
        get() = ContactHelper.summaryOf(this)
}
