/*
 * Lets a collector of ConversationInfo lists collect ConversationModel lists. Each list is
 * converted item by item with ContactHelper.toConversationInfo, keeping its order, and then
 * forwarded.
 */
package com.talrorel.core.impl.conversation

import kotlinx.coroutines.flow.FlowCollector
import app.util.ContactHelper
import shared.sdk.core.api.model.ConversationInfo
import shared.sdk.core.api.model.ConversationModel

internal class ObserveConversationListCollector(
    private val downstream: FlowCollector<List<ConversationInfo>>,
) : FlowCollector<List<ConversationModel>> {
    /**
     * An empty list is forwarded as an empty list.
     */
    override suspend fun emit(models: List<ConversationModel>) {
        return downstream.emit(
            models.map { conversation ->
                ContactHelper.toConversationInfo(conversation)
            },
        )
    }
}
