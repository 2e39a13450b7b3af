/*
 * Parameters of FriendApi.archiveFriend: the friend and its new archived flag.
 */
package app.sdk.base.common.net.model.entity

data class FriendArchiveParams(val friendId: String, val archived: Boolean)
