package app.chat.listener

import com.talrorel.core.common.chat.listener.LDMessageChangeReason
import com.talrorel.core.common.chat.model.LDSendStatus

/** Chat events for the app; every callback runs on the main thread and defaults to nothing. */
interface ChatMessageListener {
    fun messageStateChanged(conversationId: String, change: MessageStateChange) {}

    fun messagesReceived(conversationId: String, messageIds: List<String>) {}

    fun messageSendStateChanged(conversationId: String, messageId: String, state: LDSendStatus) {}

    fun messageChanged(conversationId: String, messageId: String, reason: LDMessageChangeReason) {}

    fun messageRevoked(conversationId: String, messageId: String) {}

    fun messagesDeleted(conversationId: String, messageIds: List<String>) {}

    /** Single-chat pass-through messages, which are not stored. */
    fun passThroughMessagesReceived(messages: List<app.chat.message.ChatMessage>) {}
}
