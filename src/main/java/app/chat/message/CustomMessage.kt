/*
 * Holds one custom-type chat message as an immutable value under the ChatMessage contract, with a
 * fixed type and a summary derived from the whole message.
 */
package app.chat.message

import app.util.ContactHelper
import com.talrorel.core.common.chat.mention.Mention
import app.chat.data.ChatMessageData
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState

/**
 * Here extra sits between height and mentions, unlike the other message classes, so positional
 * constructor calls must follow this order; equals and copy cover only these constructor fields.
 */
data class CustomMessage(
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
    val type: String?,
    val height: Int?,
    override val extra: String?,
    val mentions: List<Mention>,
    override val quote: ChatMessageData?,
    override val serverTime: Long?,
    override val localTime: Long,
    override val orderKey: Long,
    override val isArchived: Boolean
) : ChatMessage {

    override val messageType: LDChatMessageType
        get() = LDChatMessageType.CUSTOM

    /**
     * As a getter, this calls the helper again on each read, so it reflects the current values,
     * including values changed through copy.
     */
    override val summary: String
        get() = ContactHelper.summaryOf(this)
}
