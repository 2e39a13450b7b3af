package app.notification

/** One pending friend request as the contact repository stores it (one per applicant). */
data class PendingFriendMessage(
    val userId: String,
    val nickname: String,
    val text: String?,
    val lastMessageTime: Long?,
    val lastMessageJson: String?,
    val messageCount: Int?,
    val requestId: String? = null,
)
