/*
 * Marks an IM conversation as read through BootstrapDelegate.metrics, then refreshes the unread
 * badge and the stored conversation summaries. markConversationRead checks the id, checks SDK
 * initialization, calls markRead, and runs refreshConversationState only after a successful mark.
 * Every outcome is returned as a MarkReadResult, whose error is null only when markRead succeeded
 * and the refresh did not throw.
 */
package com.miveza.mh.im

import app.bootstrap.BootstrapDelegate
import app.chat.sdk.api.conversation.target.ConversationTarget
import com.miveza.mh.support.ImConversationStore as ConversationStore
import app.client.core.im.UnreadBadge

object ImConversationReadBridge {

    data class MarkReadResult(
        val conversationId: String?,
        val error: String?
    )

    /**
     * The two fetches run separately, so a failed unread count does not block the conversation
     * fetch. Any failure leaves the earlier badge or store values in place.
     */
    suspend fun refreshConversationState() {
        runCatching {
            BootstrapDelegate.metrics.fetchUnreadCount()
        }.onSuccess { total ->
            UnreadBadge.update(total)
        }
        val conversationsResult = runCatching {
            BootstrapDelegate.metrics.fetchConversations()
        }
        /**
         * Summaries are saved only when the call does not throw and its returned Result is also a
         * success.
         */
        conversationsResult.onSuccess { result ->
            result.onSuccess { summaries ->
                ConversationStore.save(summaries)
            }
        }
    }

    suspend fun markConversationRead(conversationId: String?): MarkReadResult {
        val normalizedId: String? = conversationId?.trim()
        // An id that trims to empty, such as three spaces, returns an invalid-id result with a
        // null conversationId.
        val conversationId = normalizedId
            ?.let { raw -> if (raw.isEmpty()) null else raw }
            ?.let { ConversationTarget(it) }
            ?: return MarkReadResult(
                conversationId = null,
                error = "invalid conversation id"
            )

        if (!BootstrapDelegate.isInitialized()) {
            return MarkReadResult(
                conversationId = conversationId.conversationId,
                error = "im sdk is not initialized"
            )
        }

        // An exception thrown here returns early with its message. A failed Result returned by
        // markRead goes on to the error mapping below instead.
        val markReadResult = runCatching {
            BootstrapDelegate.metrics.markRead(conversationId)
        }.getOrElse { throwable ->
            return MarkReadResult(
                conversationId = conversationId.conversationId,
                error = throwable.message ?: "mark conversation read failed"
            )
        }

        if (markReadResult.isSuccess) {
            runCatching {
                refreshConversationState()
            }.onFailure { throwable ->
                return MarkReadResult(
                    conversationId = conversationId.conversationId,
                    error = throwable.message ?: "mark conversation read failed"
                )
            }
        }

        // A failure with no message is reported as mark conversation read failed.
        val error = markReadResult.exceptionOrNull()?.let { it.message ?: "mark conversation read failed" }
        return MarkReadResult(
            conversationId = conversationId.conversationId,
            error = error
        )
    }
}
