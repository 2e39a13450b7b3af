/*
 * Models an emoji chat message as an immutable value under the ChatMessage contract, whose type is
 * fixed and whose summary comes from a shared helper.
 */
package app.chat.message

import app.util.ContactHelper
import com.talrorel.core.common.chat.mention.Mention
import app.chat.data.ChatMessageData
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState

/**
 * Beyond the shared fields this carries only text content and mentions; extra is the last
 * parameter, so positional calls differ from CustomMessage.
 */
data class EmojiMessage(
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
    val mentions: List<Mention>,
    override val quote: ChatMessageData?,
    override val serverTime: Long?,
    override val localTime: Long,
    override val orderKey: Long,
    override val isArchived: Boolean,
    override val extra: String?
) : ChatMessage {

    /**
     * Not a constructor parameter, so the data-class equals, hashCode and copy ignore it.
     */
    override val messageType: LDChatMessageType
        get() = LDChatMessageType.EMOJI

    override val summary: String
        get() = ContactHelper.summaryOf(this)
}
