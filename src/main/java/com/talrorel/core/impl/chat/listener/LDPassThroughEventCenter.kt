package com.talrorel.core.impl.chat.listener

import app.chat.hub.ChatListenerHub
import app.chat.message.ChatMessage

/** Hands pass-through messages (never stored) to the chat listeners. */
internal object LDPassThroughEventCenter {
    fun notifyMessagesReceived(messages: List<ChatMessage>) {
        if (messages.isEmpty()) return
        ChatListenerHub.registry.dispatch { passThroughMessagesReceived(messages) }
    }
}
