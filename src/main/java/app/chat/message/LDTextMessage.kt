/*
 * Holds one plain-text chat message as an immutable ChatMessage value: the shared identity, status
 * and ordering fields, a non-null text and its mentions. The type tag is fixed to TEXT, and
 * describe passes the message to ContactHelper.toPreview.
 */
package app.chat.message

import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState

import app.util.ContactHelper

import com.talrorel.core.common.chat.mention.Mention
import app.chat.data.ChatMessageData

data class LDTextMessage(
    override val clientMsgId: String,
    override val serverMsgId: String?,
    override val conversationId: String,
    override val senderId: String,
    override val receiverId: String,
    override val seq: Long?,
    override val isOutgoing: Boolean,
    override val sendStatus: LDSendStatus,
    override val readState: LDSingleChatReadState,
    val text: String,
    val mentions: List<Mention>,
    override val quote: ChatMessageData?,
    override val serverTime: Long?,
    override val localTime: Long,
    override val orderKey: Long,
    override val isArchived: Boolean,
    override val extra: String?,
) : ChatMessage {
    /**
     * This sits outside the constructor, so copy always keeps it TEXT and equality ignores it.
     */
    override val messageType: LDChatMessageType = LDChatMessageType.TEXT
    override fun describe(): String = ContactHelper.toPreview(this)
}
