package com.talrorel.core.impl.storage.chat

import storage.prefs.local.db.entity.ConversationState
import storage.prefs.local.db.entity.MessageEntity
import storage.prefs.model.MessageWithState

/**
 * Every message gets the same state; output order and size match the input, so empty gives empty.
 */
internal fun LDChatRepository.observeMessagesWithState(
    messages: List<MessageEntity>,
    state: ConversationState
): List<MessageWithState> {
    return messages.map { message -> MessageWithState(message = message, state = state) }
}
