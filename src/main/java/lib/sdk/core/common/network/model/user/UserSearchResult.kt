package lib.sdk.core.common.network.model.user

/** The users that match a search. */
typealias UserSearchResult = List<UserSearchItem>

data class UserSearchItem(
    val id: String? = null,
    val nickname: String? = null,
    val level: Int? = null,
    val gender: Int? = null,
    val avatar: String? = null,
)
