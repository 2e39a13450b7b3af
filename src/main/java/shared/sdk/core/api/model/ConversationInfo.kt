package shared.sdk.core.api.model

/** The list entry of a conversation that the app shows. */
data class ConversationInfo(
    val conversationId: String,
    val targetId: String,
    val unreadCount: Int,
    val lastOrderKey: Long,
)
