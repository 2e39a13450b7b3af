package app.net.model.friend

/** A blocked user from the server. */
data class BlackUserRecord(
    val userId: String?,
    val nickname: String?,
    val avatar: String?,
    val remark: String?,
    val createdAt: Long?,
    val status: Int? = null,
    val blockedAt: Long? = null,
)
