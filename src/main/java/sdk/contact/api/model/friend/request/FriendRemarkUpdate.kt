/*
 * Body setting a new remark for one friend; both fields are required.
 */
package sdk.contact.api.model.friend.request

data class FriendRemarkUpdate(val friendId: String, val newRemark: String)
