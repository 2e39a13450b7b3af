package sdk.contact.api.model.friend.request

/** A friend request to [toUserId] with an optional greeting. */
data class FriendRequest(val toUserId: String, val requestMessage: String? = null)
