package com.talrorel.core.impl.conversation

import app.chat.sdk.api.conversation.target.ConversationTarget
import app.metrics.MetricsSource
import app.sdk.core.api.conversation.request.LDMarkConversationReadRequest
import shared.sdk.core.api.model.ConversationInfo

/** The SDK's conversation entry for the app: its parts are the read, mutation and unread services. */
internal object LDConversationManagerImpl : MetricsSource {
    override suspend fun fetchUnreadCount(): Int = LDConversationUnreadService.refreshTotalUnreadCount()

    override suspend fun fetchConversations(): Result<List<ConversationInfo>> =
        LDConversationReadService.getConversationList()

    override suspend fun markRead(target: ConversationTarget): Result<Unit> =
        LDConversationMutationService.markConversationRead(LDMarkConversationReadRequest(target.conversationId))
}
