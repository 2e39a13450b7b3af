package imsdk.client.core.impl.store.db.room.entity

/** One row of ld_conversation; each field is named after its column. */
data class ConversationEntity(
    val conversationId: String,
    val scene: Int,
    val targetId: String,
    val peerUserId: String?,
    val senderId: String,
    val receiverId: String,
    val lastMessageClientMsgId: String?,
    val latestSeq: Long,
    val lastOrderKey: Long,
    val unreadCount: Int,
    val localReadSeq: Long,
    val localReadTime: Long,
    val remoteDeliverySeq: Long,
    val remoteDeliveryTime: Long,
    val remoteReadSeq: Long,
    val remoteReadTime: Long,
    val remoteReadUserId: String?,
    val pinnedAt: Long,
    val hiddenByUser: Boolean,
    val hiddenByBlock: Boolean,
    val totalUnreadSuppressedReason: Int,
    val unreadPolicyVersion: Int,
    val archivedAt: Long,
    val archivedPinnedAt: Long,
    val createdAt: Long,
    val updatedAt: Long
)
