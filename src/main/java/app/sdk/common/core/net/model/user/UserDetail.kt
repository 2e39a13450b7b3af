package app.sdk.common.core.net.model.user

/** A user's profile as `userDetail` returns it; `remark`, `muted` and `starred` are the asker's view. */
data class UserDetail(
    val id: String? = null,
    val userId: String? = null,
    val nickname: String? = null,
    val remark: String? = null,
    val avatar: String? = null,
    val avatarUrl: String? = null,
    val signature: String? = null,
    val gender: Int? = null,
    val level: Int? = null,
    val status: Int? = null,
    val muted: Boolean? = null,
    val starred: Boolean? = null,
    val updatedAt: Long? = null,
)
