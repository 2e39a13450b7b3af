package app.sdk.base.internal.store.settings

/** Whether others may send this user friend requests. */
data class FriendAddSetting(val allowFriendAdd: Boolean)

/** Archive (or unarchive) the conversation with a friend. */
data class FriendArchiveSetting(val friendId: String, val archived: Boolean)

/** Do-not-disturb on (or off) for a friend. */
data class FriendNoDisturbSetting(val friendId: String, val enabled: Boolean)
