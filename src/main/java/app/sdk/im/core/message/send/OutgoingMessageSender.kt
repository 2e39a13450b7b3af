package app.sdk.im.core.message.send

import app.chat.outgoing.SendMessageEvent

/** Runs an outgoing message as a task and returns its task id at once; progress and the result reach the listener. */
interface OutgoingMessageSender {
    fun sendText(param: TextParam, listener: (SendMessageEvent) -> Unit): String
    fun sendShareCard(param: ShareCardParam, listener: (SendMessageEvent) -> Unit): String
    fun sendMedia(param: MediaParam, listener: (SendMessageEvent) -> Unit): String
    fun sendFile(param: FileParam, listener: (SendMessageEvent) -> Unit): String
}
