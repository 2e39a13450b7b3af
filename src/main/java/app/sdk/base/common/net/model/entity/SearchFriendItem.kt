package app.sdk.base.common.net.model.entity

/** A `friend/user/search` item. */
data class SearchFriendItem(
    val userId: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val account: String? = null,
    val gender: Int? = null,
    val region: String? = null,
    val remark: String? = null,
    val signature: String? = null,
    val age: Int? = null,
    val birthday: String? = null,
    val status: Int? = null,
    val source: Int? = null,
    val phone: String? = null,
    val isFriend: Boolean? = null,
    val email: String? = null,
    val level: Int? = null,
    val extra: String? = null,
    val version: Long? = null,
)
