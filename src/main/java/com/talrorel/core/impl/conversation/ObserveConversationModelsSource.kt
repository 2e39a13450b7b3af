/*
 * Binds a user id so this can be passed to onStart as an action. Each invocation resolves that
 * user's repository and emits one getConversationModels result.
 */
package com.talrorel.core.impl.conversation

import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import kotlinx.coroutines.flow.FlowCollector
import app.util.ContactHelper
import shared.sdk.core.api.model.ConversationModel

// Emits the currently stored conversations before the observed updates start.
internal class ObserveConversationModelsSource(
    private val userId: String,
) : suspend (FlowCollector<List<ConversationModel>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<ConversationModel>>) {
        val conversationRepository: LDConversationRepository =
            ContactHelper.conversationRepository(userId) as LDConversationRepository
        // No runCatching here, so a failed read propagates as an exception to whoever collects the
        // enclosing flow.
        collector.emit(conversationRepository.getConversationModels())
    }
}
