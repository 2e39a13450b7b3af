package shared.sdk.core.api.model

import app.sdk.core.api.model.contact.FriendProfile

/** A stored conversation with its peer's profile (null while the profile is not stored yet). */
data class ConversationModel(
    val conversationId: String,
    val externalUserId: String,
    val isGroup: Boolean = false,
    val userProfile: FriendProfile? = null,
    val unreadCount: Int = 0,
    val lastMessageId: String? = null,
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
    val isMuted: Boolean = false,
    val updatedAt: Long = 0L,
)

/** A conversation as the app's list shows it. */
data class ConversationInfo(
    val conversationId: String,
    val userId: String,
    val name: String,
    val avatar: String?,
    val unreadCount: Int,
    val isPinned: Boolean,
    val isArchived: Boolean,
    val isMuted: Boolean,
    val updatedAt: Long,
)
