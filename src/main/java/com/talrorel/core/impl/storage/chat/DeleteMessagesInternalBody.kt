/*
 * Soft-deletes a batch of messages in one conversation, marks quotes that point at them, and
 * refreshes the conversation summary. The caller's flag is set only when at least one row was
 * deleted.
 */
package com.talrorel.core.impl.storage.chat

import kotlin.jvm.internal.Ref

internal suspend fun LDChatRepository.deleteMessagesInternalBody(
    normalizedConversationId: String,
    normalizedMessageIds: List<String>,
    updatedAt: Long,
    deletedSuccessfully: Ref.BooleanRef,
    quoteMessageState: Int
) {
    // Resolved before the soft delete runs, so the lookup sees the messages as they were before
    // deletion.
    val deletedQuoteMessageIds = resolveDeletedQuoteMessageIds(
        conversationId = normalizedConversationId,
        messageIds = normalizedMessageIds
    )
    val affectedRows = messageDao.softDeleteByIds(
        conversationId = normalizedConversationId,
        msgIds = normalizedMessageIds,
        updatedAt = updatedAt
    )
    // If nothing was deleted, the flag is left as the caller set it and no quote or summary work
    // is done.
    if (affectedRows <= 0) {
        return
    }
    deletedSuccessfully.element = true
    if (deletedQuoteMessageIds.isNotEmpty()) {
        messageDao.updateQuoteState(
            conversationId = normalizedConversationId,
            quoteMessageIds = deletedQuoteMessageIds,
            quoteMessageState = quoteMessageState,
            updatedAt = updatedAt
        )
    }
    refreshConversationSummaryAfterMessageDeletion(
        conversationId = normalizedConversationId,
        deletedMessageIds = normalizedMessageIds,
        updatedAt = updatedAt
    )
}
