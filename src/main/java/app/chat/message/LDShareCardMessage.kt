/*
 * Holds one shared-card chat message as an immutable ChatMessage value. Alongside the shared
 * fields and mentions, it carries a non-null content string and a required LDShareCardPayload. The
 * type tag is fixed to SHARE_CARD, and describe hands the whole message to ContactHelper.toPreview
 * to build its preview.
 */
package app.chat.message

import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState
import com.talrorel.core.common.chat.payload.LDShareCardPayload

import app.util.ContactHelper

import com.talrorel.core.common.chat.mention.Mention
import app.chat.data.ChatMessageData

data class LDShareCardMessage(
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
    val payload: LDShareCardPayload,
    val mentions: List<Mention>,
    override val quote: ChatMessageData?,
    override val serverTime: Long?,
    override val localTime: Long,
    override val orderKey: Long,
    override val isArchived: Boolean,
    override val extra: String?,
) : ChatMessage {
    /**
     * Because this is a body property, data-class equality and copy leave it out, so two cards
     * with equal constructor values compare equal.
     */
    override val messageType: LDChatMessageType = LDChatMessageType.SHARE_CARD
    override fun describe(): String = ContactHelper.toPreview(this)
}
