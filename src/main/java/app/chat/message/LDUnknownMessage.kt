/*
 * Models a chat message of type UNKNOWN as an immutable data class implementing ChatMessage. It
 * carries raw text content and mentions next to the shared identity, delivery, ordering and
 * archive fields.
 */
package app.chat.message

import com.talrorel.core.common.chat.mention.Mention
import app.chat.data.ChatMessageData
import app.util.ContactHelper
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState

data class LDUnknownMessage(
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
     * This is declared in the class body, so it is fixed for the class. It is also left out of the
     * generated equals, hashCode, toString and copy.
     */
    override val messageType: LDChatMessageType = LDChatMessageType.UNKNOWN

    override fun describe(): String = ContactHelper.describeMessage(this)
}
