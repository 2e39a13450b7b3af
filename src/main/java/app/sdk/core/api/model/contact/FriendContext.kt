package app.sdk.core.api.model.contact

/** A friend relation joined with the friend's cached profile (null when none is cached yet). */
data class FriendContext(
    val userId: String,
    val remark: String? = null,
    val status: Int = 0,
    val isBlocked: Boolean = false,
    val isDeleted: Boolean = false,
    val profile: FriendProfile? = null,
)
