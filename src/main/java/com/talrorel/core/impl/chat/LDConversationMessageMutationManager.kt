/*
 * Message changes for the current user are applied by looking up that user's storage bundle in
 * MessageStorageRegistry and handing the work to its chat or conversation repository. Each
 * operation first needs a current user id and returns a SDK_USER_SCOPE_NOT_READY failure when
 * there is none. The work then runs inside runCatching, so errors come back as Result.failure. The
 * exception is CancellationException, which is rethrown so that cancelling the calling coroutine
 * still propagates.
 */
package com.talrorel.core.impl.chat

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException

import app.util.ContactHelper
import app.chat.api.MessageActionManager
import app.sdk.core.api.message.attachment.AttachmentLocalUri
import app.store.state.MessageStorageRegistry
import app.transfer.model.CoroutineUtils

import java.util.concurrent.CancellationException

internal object LDConversationMessageMutationManager : MessageActionManager {
    override suspend fun updateAttachmentLocalUri(attachment: AttachmentLocalUri): Result<Unit> {
        val userId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
        return runCatching {
            MessageStorageRegistry.getOrCreateBundle(userId).chatRepository.updateAttachmentLocalUri(
                clientMsgId = attachment.messageId,
                localUri = attachment.localUri
            )
        }.onFailure { if (it is CancellationException) throw it }
    }

    override suspend fun deleteMessage(conversationId: String, localMessageId: String): Result<Unit> {
        val userId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
        return runCatching {
            val repository = MessageStorageRegistry.getOrCreateBundle(userId).chatRepository
            // Blank ids are rejected inside runCatching, after the bundle has been resolved, so
            // they come back as a failed Result holding an UNKNOWN-coded SDK exception rather than
            // escaping as a throw.
            if (conversationId.isBlank() || localMessageId.isBlank()) {
                throw CoroutineUtils.buildSdkException(
                    error = LDSdkError.UNKNOWN,
                    phase = "ConversationMessageMutationManager",
                    summary = "invalid delete args"
                )
            }
            // The third argument is a fixed string label that is passed to the repository for
            // every local delete.
            repository.deleteMessage(
                conversationId,
                localMessageId,
                "local_message_delete"
            )
        }.onFailure { if (it is CancellationException) throw it }
    }

    override suspend fun deleteMessageFromServer(conversationId: String, messageIds: List<String>): Result<Unit> {
        val userId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
        return runCatching {
            val repository = MessageStorageRegistry.getOrCreateBundle(userId).chatRepository
            // The ids are not checked for blankness here as they are in deleteMessage. The chat
            // repository is passed, together with the scoped user id, to the shared ContactHelper
            // server-delete call.
            ContactHelper.deleteMessagesOnServer(
                scopedUserId = userId,
                conversationId = conversationId,
                messages = messageIds,
                chatRepository = repository,
                phase = "ConversationMessageMutationManager"
            )
        }.onFailure { if (it is CancellationException) throw it }
    }

    override suspend fun markConversationRead(conversationId: String): Result<Unit> {
        val userId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
        return runCatching {
            val conversationRepository = MessageStorageRegistry.getOrCreateBundle(userId).conversationRepository
            // Marking a conversation as read uses only the conversation repository from the
            // bundle.
            ContactHelper.markRead(
                conversationRepository = conversationRepository,
                conversationId = conversationId
            )
        }.onFailure { if (it is CancellationException) throw it }
    }
}
