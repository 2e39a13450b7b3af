/*
 * Body naming the one friend to delete by id.
 */
package sdk.contact.api.model.friend.request

data class DeleteFriendRequest(val friendId: String)
