package lib.sdk.core.common.network.model.user

/** The fields of the current user's profile that the update call sends. */
data class UserProfile(
    val userId: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val signature: String? = null,
)
