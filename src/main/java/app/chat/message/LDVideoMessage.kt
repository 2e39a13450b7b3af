/*
 * Models a video chat message as an immutable ChatMessage data class. It holds the shared
 * identity, status and ordering fields, plus optional attachment data for the video and its
 * thumbnail. Each of the two has remote, raw and local URI variants.
 */
package app.chat.message

import com.talrorel.core.common.chat.mention.Mention
import app.chat.data.ChatMessageData
import app.util.ContactHelper
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState

data class LDVideoMessage(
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
     * This is set in the body rather than the constructor, so copy cannot change it and equality
     * ignores it.
     */
    override val messageType: LDChatMessageType = LDChatMessageType.VIDEO

    override fun describe(): String = ContactHelper.describeMessage(this)
}
