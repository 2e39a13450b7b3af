/*
 * Applies per-conversation changes for the signed-in user (pinning, clearing history, marking
 * read, archiving and soft deletion) and then publishes change events through
 * LDConversationEventCenter. Each public method first resolves the current user id and fails with
 * SDK_USER_SCOPE_NOT_READY when there is none. It then performs its storage or settings write
 * inside a try block and reports the outcome as a Result. All methods except deleteConversation
 * finish with notifyConversationStateChanged, which re-reads the conversation through the owner
 * returned by MessageStorageRegistry.getOwner() rather than through the token resolved at the
 * start.
 */
package com.talrorel.core.impl.conversation

import com.talrorel.core.common.conversation.LDConversationChangeReason
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import com.talrorel.core.impl.storage.user.LDSettingsManagerImpl
import app.util.ContactHelper
import app.sdk.core.api.conversation.request.LDDeleteConversationRequest
import app.sdk.core.api.conversation.request.LDSetConversationPinnedRequest
import app.sdk.core.api.conversation.request.LDMarkConversationReadRequest
import app.sdk.core.api.conversation.request.LDClearConversationHistoryRequest
import app.sdk.core.api.conversation.request.LDSetConversationArchivedRequest
import app.store.state.MessageStorageRegistry
import app.sdk.base.internal.store.settings.FriendArchiveSetting as FriendArchiveUpdate
import kotlin.coroutines.cancellation.CancellationException

internal object LDConversationMutationService {
    /**
     * One timestamp serves as both the pin time and the update time, so pinning at 1700 stores
     * (1700, 1700). Unpinning stores 0 as the pin time but still stamps 1700 as the update time.
     */
    suspend fun pinConversation(request: LDSetConversationPinnedRequest): Result<Unit> {
        val ownerToken = ContactHelper.currentUserId() ?: return Result.failure(
            LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY)
        )
        return try {
            val repository = ContactHelper.conversationRepository(ownerToken) as LDConversationRepository
            val pinnedAtMillis = System.currentTimeMillis()
            repository.conversationDao.updatePinnedState(
                request.conversationId,
                if (request.isPinned) pinnedAtMillis else 0L,
                pinnedAtMillis
            )
            notifyConversationStateChanged(request.conversationId, LDConversationChangeReason.PIN)
            Result.success(Unit)
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation keeps propagating. Every
            // other throwable, including one raised while notifying after the write has already
            // succeeded, is returned as a failed Result.
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable)
        }
    }

    /**
     * Clears the stored history through the repository and then publishes a CLEARED change
     * together with fresh unread counts.
     */
    suspend fun clearConversationHistory(request: LDClearConversationHistoryRequest): Result<Unit> {
        val ownerToken = ContactHelper.currentUserId() ?: return Result.failure(
            LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY)
        )
        return try {
            (ContactHelper.conversationRepository(ownerToken) as LDConversationRepository)
                .clearHistory(request.conversationId)
            notifyConversationStateChanged(request.conversationId, LDConversationChangeReason.CLEARED)
            Result.success(Unit)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable)
        }
    }

    suspend fun markConversationRead(request: LDMarkConversationReadRequest): Result<Unit> {
        val ownerToken = ContactHelper.currentUserId() ?: return Result.failure(
            LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY)
        )
        return try {
            // The repository is used here without the cast to LDConversationRepository because it
            // is only passed on to ContactHelper.markRead.
            val repository = ContactHelper.conversationRepository(ownerToken)
            ContactHelper.markRead(repository, request.conversationId)
            // The UNREAD reason is published, and the notification that follows re-reads the
            // unread count after markRead has run.
            notifyConversationStateChanged(request.conversationId, LDConversationChangeReason.UNREAD)
            Result.success(Unit)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable)
        }
    }

    suspend fun archiveConversation(request: LDSetConversationArchivedRequest): Result<Unit> {
        val ownerToken = ContactHelper.currentUserId() ?: return Result.failure(
            LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY)
        )
        return try {
            // The trimmed id is used both for the lookup and for the notification, so padded input
            // such as " c1 " still resolves to the stored conversation "c1".
            val conversationId = request.conversationId.trim()
            val repository = ContactHelper.conversationRepository(ownerToken) as LDConversationRepository
            val conversation = repository.getConversation(conversationId)
                ?: throw LDSdkException(LDSdkError.CONVERSATION_NOT_FOUND)
            // Only conversations whose chatType is 0 can be archived. Any other type fails with
            // CONVERSATION_SCENE_UNSUPPORTED before any setting is written.
            if (conversation.chatType != 0) {
                throw LDSdkException(LDSdkError.CONVERSATION_SCENE_UNSUPPORTED)
            }
            val targetId = conversation.targetId.trim()
            if (targetId.isBlank()) {
                throw LDSdkException(LDSdkError.CONVERSATION_TARGET_REQUIRED)
            }
            // The archive flag is stored as a friend setting keyed by the trimmed target id, not
            // on the conversation row. getOrThrow turns a failed update into an exception, which
            // the catch below returns as a failure.
            LDSettingsManagerImpl.updateFriendArchive(
                FriendArchiveUpdate(targetId, request.isArchived)
            ).getOrThrow()
            notifyConversationStateChanged(conversationId, LDConversationChangeReason.ARCHIVE)
            Result.success(Unit)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable)
        }
    }

    /**
     * Performs a soft delete by setting the deleted flag. It skips notifyConversationStateChanged,
     * so no per-conversation unread event is sent. Instead it publishes the change, a one-element
     * deleted list and a total unread count taken directly from the repository.
     */
    suspend fun deleteConversation(request: LDDeleteConversationRequest): Result<Unit> {
        val ownerToken = ContactHelper.currentUserId() ?: return Result.failure(
            LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY)
        )
        return try {
            val repository = ContactHelper.conversationRepository(ownerToken) as LDConversationRepository
            repository.updateDeletedState(
                conversationId = request.conversationId,
                isDeleted = true,
                updatedAtMillis = System.currentTimeMillis()
            )
            LDConversationEventCenter.notifyConversationChanged(
                conversationId = request.conversationId,
                reason = LDConversationChangeReason.DELETED
            )
            LDConversationEventCenter.notifyConversationsDeleted(listOf(request.conversationId))
            LDConversationEventCenter.notifyTotalUnreadCountChanged(
                (ContactHelper.conversationRepository(ownerToken) as LDConversationRepository).getTotalUnreadCount()
            )
            Result.success(Unit)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable)
        }
    }

    /**
     * A blank id after trimming returns without publishing anything. A conversation that cannot be
     * found is reported with an unread count of 0. Events go out in a fixed order: the change,
     * then that conversation's unread count, then the total refreshed by
     * LDConversationUnreadService.
     */
    private suspend fun notifyConversationStateChanged(
        conversationId: String,
        changeReason: LDConversationChangeReason
    ) {
        val normalizedConversationId = conversationId.trim()
        if (normalizedConversationId.isBlank()) return

        val ownerToken = MessageStorageRegistry.getOwner()
        val repository = ContactHelper.conversationRepository(ownerToken) as LDConversationRepository
        val conversation = repository.getConversation(normalizedConversationId)

        LDConversationEventCenter.notifyConversationChanged(
            conversationId = normalizedConversationId,
            reason = changeReason
        )
        LDConversationEventCenter.notifyConversationUnreadChanged(
            conversationId = normalizedConversationId,
            unreadCount = conversation?.unreadCount ?: 0
        )
        LDConversationEventCenter.notifyTotalUnreadCountChanged(
            totalUnreadCount = LDConversationUnreadService.refreshTotalUnreadCount()
        )
    }
}
