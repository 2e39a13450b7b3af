/*
 * Request body for adding a friend: friend id, an Int scene and an optional remark.
 */
package app.sdk.base.common.net.model.request

data class AddFriendRequest(val friendId: String, val scene: Int, val remark: String?)
