package core.chat.helper

import app.store.state.MessageStorageRegistry
import app.util.ContactHelper

/** The current user's storage scope (its user id) and that scope's conversation repository. */
internal object LDChatHelper {
    fun getCurrentScope(): String? = ContactHelper.currentUserId()

    fun getConversationRepository(scope: String) = MessageStorageRegistry.getOrCreateBundle(scope).conversationRepository
}
