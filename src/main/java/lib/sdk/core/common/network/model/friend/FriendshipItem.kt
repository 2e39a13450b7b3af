/*
 * Two shapes of a friendship entry: FriendshipItem with a string user id and update time, and
 * FriendshipDto with a numeric id, create time and null defaults.
 */
package lib.sdk.core.common.network.model.friend

data class FriendshipItem(
    val userId: String?,
    val nickname: String?,
    val avatar: String?,
    val remark: String?,
    val status: Int?,
    val updatedAt: Long?,
)

/** A `sync/friendship/list.e` item as the server sends it. */
data class FriendshipDto(
    val userId: Long? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val remark: String? = null,
    val status: Int? = null,
    val createTime: Long? = null,
)
