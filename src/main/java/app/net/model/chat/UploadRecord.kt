package app.net.model.chat

/** An inbox / undelivered item with its content decoded as UTF-8 text. */
data class UploadRecord(
    val path: String?,
    val type: String?,
    val size: String?,
    val timestamp: String?,
    val content: String?,
    val expiration: Long?,
)
