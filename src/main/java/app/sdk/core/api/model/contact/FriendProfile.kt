package app.sdk.core.api.model.contact

/** A user's profile as the SDK hands it to the app; remark, muted and starred are the owner's view. */
data class FriendProfile(
    val userId: String,
    val nickname: String = "",
    val remark: String? = null,
    val avatarUrl: String? = null,
    val signature: String? = null,
    val gender: Int? = null,
    val region: String? = null,
    val level: Int? = null,
    val muted: Boolean? = null,
    val starred: Boolean? = null,
    val isBlocked: Boolean? = null,
)
