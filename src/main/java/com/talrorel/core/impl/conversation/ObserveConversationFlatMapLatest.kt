/*
 * Produces, for one user id, the stream for a single conversation. Its signature takes a collector
 * and a user id, so an upstream flow of user ids can invoke it once for each id.
 */
package com.talrorel.core.impl.conversation

import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import app.util.ContactHelper
import shared.sdk.core.api.model.ConversationModel

// Switches to the conversation flow of the current scoped user; emits null when there is no user.
internal class ObserveConversationFlatMapLatest(
    private val conversationId: String,
) : suspend (FlowCollector<ConversationModel?>, String?) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<ConversationModel?>,
        userId: String?,
    ) {
        val flow: Flow<ConversationModel?>? = if (userId == null) {
            null
        } else {
            // The repository is resolved and cast before the id is checked, so this happens even
            // when the id turns out blank.
            val conversationRepository: LDConversationRepository =
                ContactHelper.conversationRepository(userId) as LDConversationRepository
            // Surrounding whitespace is dropped, so " abc " is observed as "abc". An id of only
            // spaces counts as blank.
            val normalizedConversationId = conversationId.trim()
            if (normalizedConversationId.isBlank()) {
                flowOf(null)
            } else {
                conversationRepository.observeConversationModel(
                    normalizedConversationId,
                )
            }
        }
        // emitAll suspends until the inner flow completes. For a null user it emits a single null.
        collector.emitAll(flow ?: flowOf(null))
    }
}
