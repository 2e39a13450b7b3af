/*
 * Models an audio chat message as an immutable ChatMessage. It carries the shared delivery,
 * ordering and read-state fields, plus attachment details (remote, raw and local locations, MIME
 * type, file name, duration in seconds) and any mentions.
 */
package app.chat.message

import com.talrorel.core.common.chat.mention.Mention
import app.chat.data.ChatMessageData
import app.util.ContactHelper
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState

data class LDAudioMessage(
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
    val attachmentLocalUri: String?,
    val attachmentMimeType: String?,
    val attachmentFileName: String?,
    val attachmentDurationSec: Long?,
    val mentions: List<Mention>,
    override val quote: ChatMessageData?,
    override val serverTime: Long?,
    override val localTime: Long,
    override val orderKey: Long,
    override val isArchived: Boolean,
    override val extra: String?
) : ChatMessage {
    /**
     * Set in the class body, so every LDAudioMessage reports AUDIO, and data-class equals, copy
     * and toString ignore it.
     */
    override val messageType: LDChatMessageType = LDChatMessageType.AUDIO

    /**
     * Recomputed from the current instance by ContactHelper on each access and never cached.
     */
    override val summary: String
        get() = ContactHelper.summaryOf(this)
}
