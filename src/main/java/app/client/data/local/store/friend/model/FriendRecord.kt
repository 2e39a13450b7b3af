package app.client.data.local.store.friend.model

/** A friend relation joined with the friend's ld_user_profile row (nickname and avatar may be null). */
data class FriendRecord(
    val friendId: String,
    val nickname: String?,
    val avatar: String?,
    val remark: String?,
    val disturbStatus: Int,
    val status: Int,
    val isBlocked: Boolean,
    val isDeleted: Boolean,
    val serverCreatedAt: Long,
    val serverUpdatedAt: Long
)
