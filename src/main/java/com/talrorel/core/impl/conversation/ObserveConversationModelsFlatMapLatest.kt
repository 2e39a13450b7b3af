/*
 * For a user id, emits that user's observed conversation models preceded by a one-time snapshot
 * read. A null user gets a single empty list instead.
 */
package com.talrorel.core.impl.conversation

import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import app.util.ContactHelper
import shared.sdk.core.api.model.ConversationModel

// Switches to the conversation list flow of the current scoped user; emits an empty list when there is no user.
internal class ObserveConversationModelsFlatMapLatest :
    suspend (FlowCollector<List<ConversationModel>>, String?) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<ConversationModel>>,
        userId: String?,
    ) {
        val flow = userId?.let {
            val conversationRepository: LDConversationRepository =
                ContactHelper.conversationRepository(it) as LDConversationRepository
            conversationRepository.observeConversationModels()
                .onStart(ObserveConversationModelsSource(it))
        } ?: flowOf(emptyList())
        // emitAll suspends here for as long as the chosen flow keeps emitting.
        collector.emitAll(flow)
    }
}
