package app.chat.listener

/** A conversation's delivery or read watermark moved to [seq]. */
sealed class MessageStateChange {
    abstract val seq: Long

    data class Delivered(override val seq: Long) : MessageStateChange()

    data class Read(override val seq: Long) : MessageStateChange()
}
