package shared.sdk.core.api.model

/** A conversation as the SDK's public API reads it (from its ld_conversation row). */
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
)
