package app.net.model.friend

/** A friend request waiting for the user's answer. */
data class PendingFriendRecord(
    val requestId: String?,
    val userId: String?,
    val nickname: String?,
    val avatar: String?,
    val message: String?,
    val remark: String?,
    val status: Int?,
    val createdAt: Long?,
    val time: Long? = null,
    val extra: String? = null,
    val count: Int? = null,
)
