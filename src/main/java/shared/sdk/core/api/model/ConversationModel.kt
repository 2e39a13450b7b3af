package shared.sdk.core.api.model

import app.sdk.core.api.model.contact.FriendProfile

/** A conversation as the SDK's public API reads it (from its ld_conversation row), with its peer's stored profile when there is one. */
data class ConversationModel(
    val conversationId: String,
    val scene: Int,
    val targetId: String,
    val unreadCount: Int,
    val lastMessageClientMsgId: String?,
    val lastOrderKey: Long,
    val pinnedAt: Long,
    val archivedAt: Long,
    val updatedAt: Long,
    val userProfile: FriendProfile? = null,
) {
    /** Scene 0 is a single chat. */
    val isGroup: Boolean get() = scene != 0

    /** The peer (single chat) or group the conversation is with. */
    val externalUserId: String get() = targetId
}
