/*
 * Plain data holders, one class for each kind of row in the old per-user database: conversations,
 * friends, messages, users and friend requests. None has behaviour, and nullable fields are the
 * values a row may lack.
 */
package datastore.legacy

/** Rows read from the old SDK's database (mimi_im_<userId>.db), as its mappers fill them. */
data class ConversationRow(
    val conversationId: String,
    val userId: String?,
    val name: String?,
    val avatarUrl: String?,
    val latestMessage: String?,
    val messageTime: Long,
    val unreadCount: Int,
    val isTop: Boolean,
    val isRemind: Boolean,
    val type: Int,
    val seq: Long,
    val isHidden: Boolean,
    val isArchived: Boolean,
    val updateTime: Long?
)

/**
 * Links one user to one friend, with the friend's name, avatar and remark, a blacklist flag and a
 * status code.
 */
data class FriendRow(
    val userId: String,
    val friendId: String,
    val name: String?,
    val avatarUrl: String?,
    val remark: String?,
    val isBlacklisted: Boolean,
    val status: Int,
    val createTime: Long?,
    val updateTime: Long?
)

/**
 * One message, keeping the local id and sequence beside the server message id and timestamp;
 * attachment fields sit flat in the row and are all nullable, and recall is an Int, not a Boolean.
 */
data class MessageRow(
    val id: Long,
    val conversationId: String?,
    val messageType: Int,
    val senderId: String?,
    val receiverId: String?,
    val content: String?,
    val sequence: Long,
    val serverMessageId: String?,
    val sendStatus: Int,
    val timestamp: Long,
    val serverTimestamp: Long,
    val recall: Int,
    val isGroup: Boolean,
    val extra: String?,
    val attachmentUrl: String?,
    val attachmentLocalPath: String?,
    val attachmentThumbUrl: String?,
    val attachmentLocalThumbPath: String?,
    val attachmentType: String?,
    val attachmentSize: Long?,
    val attachmentWidth: Int?,
    val attachmentHeight: Int?,
    val attachmentLength: Long?,
    val isSelf: Boolean,
    val isArchived: Boolean,
    val createTime: Long?
)

/**
 * A user's profile values, keyed by userId, all optional but the id.
 */
data class UserRow(
    val userId: String,
    val name: String?,
    val imgURL: String?,
    val userPhone: String?,
    val signature: String?,
    val createTime: Long?
)

/**
 * A friend request between userId and friendId; isInitiator tells which side sent it, and the
 * times are longs, with update and expiry optional.
 */
data class FriendRequestRow(
    val id: Long,
    val userId: String,
    val friendId: String,
    val status: Int,
    val isInitiator: Boolean,
    val createAt: Long,
    val updateAt: Long?,
    val expireTime: Long?,
    val message: String?,
    val senderName: String?,
    val senderAvatar: String?
)
