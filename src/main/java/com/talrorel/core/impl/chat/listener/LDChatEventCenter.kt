package com.talrorel.core.impl.chat.listener

import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.impl.listener.LDListenerDispatcher
import app.util.ContactHelper
import sdk.modules.im.api.chat.listener.ChatListener
import sdk.modules.im.api.chat.listener.MessageStateChange

internal object LDChatEventCenter {
    private val listenerDispatcher = LDListenerDispatcher<ChatListener>(
        callbackName = "ChatListener",
    )

    fun notifyMessageStateChanged(conversationId: String, change: MessageStateChange) {
        // An id that does not normalize drops the notification without any error.
        val scopedConversationId = ContactHelper.normalizeId(conversationId) ?: return
        // Negative values are discarded, while zero passes through. Listeners never see a negative
        // progress or failure value.
        val safeChange = when (change) {
            is MessageStateChange.Progress ->
                if (change.value < 0) return else change
            is MessageStateChange.Failure ->
                if (change.value < 0) return else change
        }
        listenerDispatcher.dispatch {
            it.messageStateChanged(scopedConversationId, safeChange)
        }
    }

    fun notifyMessagesReceived(conversationId: String, messageIds: List<String>) {
        val scopedConversationId = ContactHelper.normalizeId(conversationId) ?: return
        val safeMessageIds = ContactHelper.normalizeIds(messageIds)
        // If every id is rejected by normalization, listeners are not called with an empty list.
        if (safeMessageIds.isEmpty()) return
        listenerDispatcher.dispatch {
            it.messagesReceived(scopedConversationId, safeMessageIds)
        }
    }

    fun notifyMessageSendStateChanged(conversationId: String, messageId: String, state: LDSendStatus) {
        val scopedConversationId = ContactHelper.normalizeId(conversationId) ?: return
        // Both ids must normalize, otherwise nothing is dispatched.
        val safeMessageId = ContactHelper.normalizeId(messageId) ?: return
        listenerDispatcher.dispatch {
            it.messageSendStateChanged(scopedConversationId, safeMessageId, state)
        }
    }
}
