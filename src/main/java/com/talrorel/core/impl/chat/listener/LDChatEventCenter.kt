/*
 * Forwards chat change notifications to registered listeners through the ChatListenerHub registry.
 * Each notify method normalizes the conversation id, and the message ids where given, with
 * ContactHelper. It returns silently when normalization yields null or an empty list, and
 * otherwise dispatches a call on the listener interface. Delivered and Read state changes with a
 * negative seq are also dropped before dispatch.
 */
package com.talrorel.core.impl.chat.listener

import com.talrorel.core.common.chat.model.LDSendStatus
import app.chat.hub.ChatListenerHub
import app.chat.listener.MessageStateChange
import app.util.ContactHelper
import com.talrorel.core.common.chat.listener.LDMessageChangeReason

internal object LDChatEventCenter {
    private val listenerDispatcher = ChatListenerHub.registry

    fun notifyMessageStateChanged(conversationId: String, change: MessageStateChange) {
        val scopedConversationId = ContactHelper.normalizeId(conversationId) ?: return
        // Both variants pass through unchanged when seq is zero or more, while a seq of -1 returns
        // before dispatch, so listeners never see it.
        val safeChange = when (change) {
            is MessageStateChange.Delivered ->
                if (change.seq < 0) return else change
            is MessageStateChange.Read ->
                if (change.seq < 0) return else change
        }
        listenerDispatcher.dispatch {
            messageStateChanged(scopedConversationId, safeChange)
        }
    }

    fun notifyMessagesReceived(conversationId: String, messageIds: List<String>) {
        val scopedConversationId = ContactHelper.normalizeId(conversationId) ?: return
        // normalizeIds may shrink the list. If no id survives, no listener is called, rather than
        // one receiving an empty list.
        val safeMessageIds = ContactHelper.normalizeIds(messageIds)
        if (safeMessageIds.isEmpty()) return
        listenerDispatcher.dispatch {
            messagesReceived(scopedConversationId, safeMessageIds)
        }
    }

    fun notifyMessageSendStateChanged(conversationId: String, messageId: String, state: LDSendStatus) {
        val scopedConversationId = ContactHelper.normalizeId(conversationId) ?: return
        // Both ids must normalize to non-null; the send state itself is passed through unchecked.
        val safeMessageId = ContactHelper.normalizeId(messageId) ?: return
        listenerDispatcher.dispatch {
            messageSendStateChanged(scopedConversationId, safeMessageId, state)
        }
    }

    fun notifyMessageChanged(conversationId: String, messageId: String, reason: LDMessageChangeReason) {
        val scopedConversationId = ContactHelper.normalizeId(conversationId) ?: return
        // A message id that fails normalization drops the whole notification, even when the
        // conversation id is valid.
        val safeMessageId = ContactHelper.normalizeId(messageId) ?: return
        listenerDispatcher.dispatch { messageChanged(scopedConversationId, safeMessageId, reason) }
    }

    fun notifyMessageRevoked(conversationId: String, messageId: String) {
        val scopedConversationId = ContactHelper.normalizeId(conversationId) ?: return
        val safeMessageId = ContactHelper.normalizeId(messageId) ?: return
        listenerDispatcher.dispatch { messageRevoked(scopedConversationId, safeMessageId) }
    }

    fun notifyMessagesDeleted(conversationId: String, messageIds: List<String>) {
        val scopedConversationId = ContactHelper.normalizeId(conversationId) ?: return
        // Follows the same rule as received messages: an empty list after normalization skips
        // dispatch.
        val safeMessageIds = ContactHelper.normalizeIds(messageIds)
        if (safeMessageIds.isEmpty()) return
        listenerDispatcher.dispatch { messagesDeleted(scopedConversationId, safeMessageIds) }
    }
}
