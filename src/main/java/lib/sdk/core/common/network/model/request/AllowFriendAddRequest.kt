/*
 * Request body with a single allow flag for adding as friend.
 */
package lib.sdk.core.common.network.model.request

data class AllowFriendAddRequest(val allow: Boolean)
