package app.chat.sdk.api.conversation.target

/** The conversation a conversation-API call acts on. */
data class ConversationTarget(val conversationId: String)
