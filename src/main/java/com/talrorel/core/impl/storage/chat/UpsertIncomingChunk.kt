/*
 * Stores a chunk of incoming messages, updates each affected conversation and its checkpoint, and
 * records in the caller's map, keyed by conversation, which new messages to emit.
 */
package com.talrorel.core.impl.storage.chat

import storage.prefs.model.ConversationEntry

internal suspend fun LDChatRepository.upsertIncomingChunk(
    chunk: List<ConversationEntry>,
    historyEmitGroups: MutableMap<String, MutableList<String>>
) {
    // Resolved before insertAll, so the check runs against the table as it was before this chunk
    // was added.
    val newIncomingMessageIds = resolveNewIncomingMessageIds(chunk.map { it.message })
    messageDao.insertAll(chunk.map { it.message })
    ftsIndexer.upsertForTextMessages(chunk.map { it.message })
    // For each conversation, unreadIncrement comes from the group's last entry, so entries
    // carrying 2 and then 5 pass 5.
    chunk.groupBy { it.message.conversationId }.forEach { (_, entries) ->
        conversationRepository.upsertConversationOnIncomingBatch(
            entries = entries,
            unreadIncrement = entries.last().unreadIncrement,
            newIncomingMessageIds = newIncomingMessageIds
        )
    }
    chunk.forEach { entry ->
        upsertConversationCheckpoint(
            entry.message.conversationId,
            entry.message.seq,
            entry.message.serverTime
        )
        if (entry.message.clientMsgId in newIncomingMessageIds) {
            historyEmitGroups.getOrPut(entry.message.conversationId) { mutableListOf() }
                .add(entry.message.clientMsgId)
        }
    }
}
