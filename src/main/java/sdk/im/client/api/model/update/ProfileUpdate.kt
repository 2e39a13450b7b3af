package sdk.im.client.api.model.update

/** The current user's profile fields to change; null leaves a field as it is. */
data class ProfileUpdate(
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val signature: String? = null,
)
