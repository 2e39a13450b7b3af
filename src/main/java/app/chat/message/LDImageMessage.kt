/*
 * Holds one image chat message as an immutable value implementing ChatMessage. It carries the
 * shared message fields, the mentions list, and nullable attachment fields for locations, MIME
 * type, file name, size and dimensions. Because every attachment field is nullable, a message can
 * exist with any of them absent, and nothing here checks that they are set. The type tag is fixed
 * to IMAGE, and describe passes the whole message to ContactHelper.toPreview.
 */
package app.chat.message

import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState

import app.util.ContactHelper

import com.talrorel.core.common.chat.mention.Mention
import app.chat.data.ChatMessageData

data class LDImageMessage(
    override val clientMsgId: String,
    override val serverMsgId: String?,
    override val conversationId: String,
    override val senderId: String,
    override val receiverId: String,
    override val seq: Long?,
    override val isOutgoing: Boolean,
    override val sendStatus: LDSendStatus,
    override val readState: LDSingleChatReadState,
    val attachmentUrl: String?,
    val attachmentRawUrl: String?,
    val attachmentThumbUrl: String?,
    val attachmentThumbRawUrl: String?,
    val attachmentLocalUri: String?,
    val attachmentThumbLocalUri: String?,
    val attachmentMimeType: String?,
    val attachmentFileName: String?,
    val attachmentSizeBytes: Long?,
    val attachmentWidth: Int?,
    val attachmentHeight: Int?,
    val mentions: List<Mention>,
    override val quote: ChatMessageData?,
    override val serverTime: Long?,
    override val localTime: Long,
    override val orderKey: Long,
    override val isArchived: Boolean,
    override val extra: String?,
) : ChatMessage {
    /**
     * This is declared in the class body rather than the constructor, so equals, hashCode,
     * toString and copy ignore it, and no copy can change the IMAGE tag.
     */
    override val messageType: LDChatMessageType = LDChatMessageType.IMAGE
    override fun describe(): String = ContactHelper.toPreview(this)
}
