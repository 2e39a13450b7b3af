package app.net.model.dto

/** A `friend/list` item as the server sends it. */
data class FriendDto(
    val userId: Long? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val status: Int? = null,
    val remark: String? = null,
    val createdAt: Long? = null,
    val level: Int? = null,
    val updatedAt: Long? = null,
)
