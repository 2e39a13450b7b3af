package com.talrorel.core.impl.conversation

import app.log.Logger
import com.talrorel.core.common.conversation.LDConversationChangeReason

/**
 * Where conversation changes are announced. No public conversation listener exists in the SDK yet,
 * so each change is logged for the app's log pipeline.
 */
internal object LDConversationEventCenter {
    private const val TAG = "ConversationEvents"

    fun notifyConversationChanged(conversationId: String, reason: LDConversationChangeReason) {
        Logger.debug(TAG, "conversation changed id=$conversationId reason=$reason")
    }

    fun notifyConversationsDeleted(conversationIds: List<String>) {
        Logger.debug(TAG, "conversations deleted ids=$conversationIds")
    }

    fun notifyConversationUnreadChanged(conversationId: String, unreadCount: Int) {
        Logger.debug(TAG, "conversation unread id=$conversationId count=$unreadCount")
    }

    fun notifyTotalUnreadCountChanged(totalUnreadCount: Int) {
        Logger.debug(TAG, "total unread count=$totalUnreadCount")
    }
}
