package app.chat.hub

import app.chat.listener.ChatMessageListener
import com.talrorel.core.impl.listener.LDListenerDispatcher

/** The chat listeners added through the API; LDChatEventCenter dispatches through [registry]. */
object ChatListenerHub {
    val registry = LDListenerDispatcher<ChatMessageListener>(tag = "ChatListener")
}
