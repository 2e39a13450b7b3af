package sdk.im.client.core.storage.db.contact.entity

/** One row of ld_user_profile; each field is named after its column. */
data class ContactProfile(
    val userId: String,
    val nickname: String,
    val avatar: String? = null,
    val signature: String? = null,
    val account: String? = null,
    val phone: String? = null,
    val hasPwd: Int? = null,
    val status: Int? = null,
    val allowFriendAdd: Int? = null,
    val showOnlineStatus: Int? = null,
    val serverUpdatedAt: Long = 0L,
    val localUpdatedAt: Long = 0L
)
