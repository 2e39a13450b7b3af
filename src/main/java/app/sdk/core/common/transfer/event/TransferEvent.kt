package app.sdk.core.common.transfer.event

import app.chat.failure.LDFailure

/** What a download's listener hears, by request id; percent is 0..100. */
sealed class TransferEvent {
    abstract val requestId: String

    data class Started(override val requestId: String) : TransferEvent()

    data class Progress(
        override val requestId: String,
        val percent: Int,
        val transferred: Long,
        val total: Long,
    ) : TransferEvent()

    /** A download that ended with its file at [path]. */
    sealed class Finished : TransferEvent() {
        abstract val path: String
        abstract val extra: String?
    }

    data class Completed(
        override val requestId: String,
        override val path: String,
        override val extra: String?,
    ) : Finished()

    data class Failed(override val requestId: String, val failure: LDFailure?) : TransferEvent()

    data class Cancelled(override val requestId: String) : TransferEvent()
}
