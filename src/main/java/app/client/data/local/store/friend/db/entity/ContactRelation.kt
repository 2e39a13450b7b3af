package app.client.data.local.store.friend.db.entity

/** One row of ld_friend_relation; each field is named after its column. */
data class ContactRelation(
    @JvmField val friendId: String,
    @JvmField val remark: String? = null,
    @JvmField val disturbStatus: Int = 0,
    @JvmField val status: Int = 0,
    @JvmField val isBlocked: Boolean = false,
    @JvmField val isDeleted: Boolean = false,
    @JvmField val serverCreatedAt: Long = 0L,
    @JvmField val serverUpdatedAt: Long = 0L,
    @JvmField val localUpdatedAt: Long = 0L
)
