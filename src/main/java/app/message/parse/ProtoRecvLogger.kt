package app.message.parse

/** Helpers of the receive log. */
object ProtoRecvLogger {
    /** [text] cut to [max] characters, marked with "..." when cut. */
    fun truncate(text: String, max: Int): String = if (text.length <= max) text else text.take(max) + "..."
}
