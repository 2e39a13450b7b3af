package app.chat.message

import app.chat.data.ChatMessageData
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState

/** A typed chat message as the SDK hands it out; one subclass per message type. */
sealed interface ChatMessage {
    val clientMsgId: String
    val serverMsgId: String?
    val conversationId: String
    val senderId: String
    val receiverId: String
    val seq: Long?
    val isOutgoing: Boolean
    val sendStatus: LDSendStatus
    val readState: LDSingleChatReadState
    val quote: ChatMessageData?
    val serverTime: Long?
    val localTime: Long
    val orderKey: Long
    val isArchived: Boolean
    val extra: String?
    val messageType: LDChatMessageType

    /** The preview text; each subclass gives either this or [describe]. */
    val summary: String
        get() = describe()

    fun describe(): String = summary
}
