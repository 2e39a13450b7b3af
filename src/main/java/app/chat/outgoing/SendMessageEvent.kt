/*
 * Events for one send task. Each carries the task id that sendMessage returned, plus the message
 * id when one is known.
 */
package app.chat.outgoing

import app.chat.failure.LDFailure

/** Progress and outcome of one send task, from queueing to the server's ack. */
sealed class SendMessageEvent {
    abstract val taskId: String
    abstract val messageId: String?

    data class Queued(override val taskId: String, override val messageId: String?) : SendMessageEvent()

    data class Started(override val taskId: String, override val messageId: String?) : SendMessageEvent()

    data class Progress(override val taskId: String, override val messageId: String?, val progress: Int) : SendMessageEvent()

    /**
     * Paused and Dispatched carry the progress value reached at that point.
     */
    data class Paused(override val taskId: String, override val messageId: String?, val progress: Int) : SendMessageEvent()

    data class Dispatched(override val taskId: String, override val messageId: String?, val progress: Int) : SendMessageEvent()

    /**
     * Acked's upload fields all default to null, so an ack may carry only the two ids.
     */
    data class Acked(
        override val taskId: String,
        override val messageId: String?,
        val remoteUrl: String? = null,
        val thumbUrl: String? = null,
        val coverUrl: String? = null,
        val width: Int? = null,
        val height: Int? = null,
    ) : SendMessageEvent()

    /**
     * Failed stores the id as clientMessageId and exposes it through the messageId getter, so
     * callers can read messageId on any event.
     */
    data class Failed(override val taskId: String, val clientMessageId: String?, val failure: LDFailure) : SendMessageEvent() {
        override val messageId: String?
            get() = clientMessageId
    }
}
