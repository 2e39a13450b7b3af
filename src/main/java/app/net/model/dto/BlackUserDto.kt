package app.net.model.dto

/** A `friend/blacklist` item as the server sends it. */
data class BlackUserDto(
    val userId: Long? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val remark: String? = null,
    val createdAt: Long? = null,
    val status: Int? = null,
    val blockedAt: Long? = null,
)
