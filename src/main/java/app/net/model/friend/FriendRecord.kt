package app.net.model.friend

/** A friend relation from the server. */
data class FriendRecord(
    val userId: String?,
    val nickname: String?,
    val avatar: String?,
    val status: Int?,
    val remark: String?,
    val createdAt: Long?,
    val level: Int? = null,
    val updatedAt: Long? = null,
)
