/*
 * Single-message version of the chunk upsert that also advances the global scope checkpoint and
 * returns the message id to emit through the caller's ref.
 */
package com.talrorel.core.impl.storage.chat

import storage.prefs.model.ConversationEntry
import kotlin.jvm.internal.Ref

internal suspend fun LDChatRepository.upsertIncomingPayloadBody(
    entry: ConversationEntry,
    emitMessageId: Ref.ObjectRef<String>
) {
    val newIncomingMessageIds = resolveNewIncomingMessageIds(listOf(entry.message))
    messageDao.insert(entry.message)
    ftsIndexer.upsertForTextMessages(listOf(entry.message))
    conversationRepository.upsertConversationOnIncomingBatch(
        entries = listOf(entry),
        unreadIncrement = entry.unreadIncrement,
        newIncomingMessageIds = newIncomingMessageIds
    )
    upsertConversationCheckpoint(
        entry.message.conversationId,
        entry.message.seq,
        entry.message.serverTime
    )
    upsertScopeCheckpoint(
        "global",
        "__global__",
        entry.message.seq,
        entry.message.serverTime
    )
    // Set to the message's clientMsgId when it was resolved as new, and to null otherwise.
    emitMessageId.element = newIncomingMessageIds.firstOrNull { it == entry.message.clientMsgId }
}
