package com.talrorel.core.impl.conversation

import app.util.ContactHelper
import com.talrorel.core.impl.storage.conversation.LDConversationRepository

internal object LDConversationUnreadService {
    /** The current user's total unread count, read from storage; 0 without a current user. */
    suspend fun refreshTotalUnreadCount(): Int {
        val owner = ContactHelper.currentUserId() ?: return 0
        return (ContactHelper.conversationRepository(owner) as LDConversationRepository).getTotalUnreadCount()
    }
}
