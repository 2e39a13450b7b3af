/*
 * Request body carrying a single friend id.
 */
package app.sdk.base.common.net.model.request

data class FriendIdRequest(val friendId: String)
