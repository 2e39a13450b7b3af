package app.chat.api

import app.chat.listener.ChatMessageListener
import app.chat.outgoing.SendMessageEvent
import app.chat.outgoing.SendMessageParam

/** The SDK's chat message API: actions, queries, the message stream, listeners and sending. */
interface ChatMessageApi : MessageActionManager, ChatMessageQueryService, ChatMessageStreamSource {
    fun addListener(listener: ChatMessageListener)

    /** Queues a send and returns its task id; progress and the outcome go to [listener]. */
    fun sendMessage(param: SendMessageParam, listener: (SendMessageEvent) -> Unit): String
}
