package app.metrics

import app.chat.sdk.api.conversation.target.ConversationTarget
import shared.sdk.core.api.model.ConversationInfo

/** The SDK's conversation API as the app reads it. */
interface MetricsSource {
    suspend fun fetchUnreadCount(): Int

    suspend fun fetchConversations(): Result<List<ConversationInfo>>

    suspend fun markRead(target: ConversationTarget): Result<Unit>
}
