package app.net.model.dto

/** An inbox / undelivered item as the server sends it; `content` is the bytes as numbers. */
data class UploadDto(
    val path: String? = null,
    val type: String? = null,
    val fileSize: Long? = null,
    val timestamp: Long? = null,
    val content: List<Number>? = null,
    val expiration: Long? = null,
)
