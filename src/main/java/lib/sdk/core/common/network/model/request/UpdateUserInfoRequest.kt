/*
 * Body of a user info update; each field defaults to null.
 */
package lib.sdk.core.common.network.model.request

data class UpdateUserInfoRequest(
    val userId: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val signature: String? = null,
)
