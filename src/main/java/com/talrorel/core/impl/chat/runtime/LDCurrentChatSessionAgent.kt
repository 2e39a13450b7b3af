/*
 * Keeps one process-wide current conversation id and marks conversations read in the current
 * owner's message store. activateCurrent binds an owner to a conversation, stores it as current,
 * then marks it read, and undoes both if marking fails. enterSession and markRead reuse the stored
 * id, so they depend on an earlier successful activateCurrent. Results carry errors, while the
 * read-marking paths rethrow coroutine cancellation.
 */
package com.talrorel.core.impl.chat.runtime

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import app.chat.api.ChatMessageStreamSource
import app.util.ContactHelper
import app.chat.history.ConversationIds
import app.store.state.MessageStorageRegistry
import java.util.concurrent.CancellationException

object LDCurrentChatSessionAgent : ChatMessageStreamSource {

    /**
     * Read by enterSession and markRead; null until activateCurrent runs, and reset to null when
     * its read-marking fails.
     */
    private var currentConversationId: String? = null

    /**
     * 绑定当前会话并标记已读；标记失败时撤销该 owner 的绑定。
     */
    suspend fun activateCurrent(
        owner: String,
        conversationId: String,
    ): Result<Unit> {
        // A failed bind returns at once, leaving the current id unchanged.
        runCatching {
            ConversationIds.bind(
                owner = owner,
                conversationId = conversationId,
            )
        }.onFailure { error ->
            return Result.failure(error)
        }
        currentConversationId = conversationId
        val result = markConversationRead(
            conversationId = conversationId,
        )
        if (result.isFailure) {
            currentConversationId = null
            if (!owner.isBlank()) {
                // The owner's map entry and its stack entries are removed together under the
                // registry lock; a blank owner skips this rollback.
                synchronized(ConversationIds.lock) {
                    ConversationIds.conversationByOwner.remove(owner)
                    ConversationIds.ownerStack.removeAll { it == owner }
                }
            }
        }
        return result
    }

    /**
     * 会话页已进入前台：标记当前会话已读。
     */
    suspend fun enterSession(): Result<Unit> {
        if (ContactHelper.currentOwner() == null) {
            return Result.failure(
                LDSdkException(
                    sdkError = LDSdkError.SDK_USER_SCOPE_NOT_READY,
                )
            )
        }
        // With no current id the !! throws, and the catch below turns that into a failure result.
        return try {
            markConversationRead(
                conversationId = currentConversationId!!,
            ).getOrThrow()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 标记指定会话已读。
     */
    suspend fun markConversationRead(
        conversationId: String,
    ): Result<Unit> {
        // Trimming first means an id of only spaces counts as blank and returns success without
        // touching the store.
        val safeConversationId = conversationId.trim()
        if (safeConversationId.isBlank()) {
            return Result.success(Unit)
        }
        val owner = ContactHelper.currentOwner()
            ?: return Result.failure(
                LDSdkException(
                    sdkError = LDSdkError.SDK_USER_SCOPE_NOT_READY,
                )
            )
        return try {
            // The store bundle is fetched or created per owner, so read state is kept separately
            // for each owner.
            val repository = MessageStorageRegistry
                .getOrCreateBundle(owner = owner)
                .conversationRepository
            ContactHelper.markReadInRepository(
                repository = repository,
                conversationId = safeConversationId,
            )
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 标记当前会话已读。
     */
    suspend fun markRead(): Result<Unit> =
        currentConversationId?.let { conversationId ->
            markConversationRead(
                conversationId = conversationId,
            )
        } ?: Result.failure(IllegalStateException("No current conversation"))
}
