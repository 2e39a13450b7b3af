package com.talrorel.core.impl.storage.chat

import androidx.room.CoroutinesRoom
import app.friend.data.entity.MessageEntity
import imsdk.client.core.impl.store.db.room.entity.ConversationEntity as ConversationState
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import storage.prefs.model.MessageWithState

/**
 * Every message gets the same state; output order and size match the input, so empty gives empty.
 */
internal fun LDChatRepository.observeMessagesWithState(
    messages: List<MessageEntity>,
    state: ConversationState?
): List<MessageWithState> {
    return messages.map { message -> MessageWithState(message = message, state = state) }
}

/**
 * The conversation's live messages, each with the conversation row; re-emitted when a message or
 * the conversation row (read and delivery cursors) changes.
 */
internal fun LDChatRepository.observeMessagesWithState(conversationId: String): Flow<List<MessageWithState>> {
    val conversationChanges = CoroutinesRoom.createFlow(db, false, arrayOf("ld_conversation"), Callable { Unit })
    return combine(messageDao.observeMessages(conversationId), conversationChanges) { messages, _ ->
        observeMessagesWithState(messages, conversationDao.findById(conversationId))
    }
}
