/*
 * Reads the current user's conversations from the repository and wraps the outcome in Result. Each
 * read first resolves the user id. Without one it fails with SDK_USER_SCOPE_NOT_READY and never
 * touches the repository. getConversationList reuses getConversationModels and converts the
 * models, so both share the same failure cases.
 */
package com.talrorel.core.impl.conversation

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import java.util.concurrent.CancellationException
import app.util.ContactHelper
import shared.sdk.core.api.model.ConversationInfo
import shared.sdk.core.api.model.ConversationModel

internal object LDConversationReadService {
    /**
     * A successful Result can still hold null, which is passed through exactly as the repository
     * returns it.
     */
    suspend fun getConversation(conversationId: String): Result<ConversationModel?> {
        val userId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
        return runCatching {
            val conversationRepository: LDConversationRepository =
                ContactHelper.conversationRepository(userId) as LDConversationRepository
            conversationRepository.getConversationModel(conversationId)
        }.onFailure {
            // Cancellation is propagated instead of being reported as a failure
            if (it is CancellationException) throw it
        }
    }

    suspend fun getConversationList(): Result<List<ConversationInfo>> {
        // Result.map only runs on success, so a missing user or a repository failure is returned
        // unchanged and nothing is converted.
        return getConversationModels().map { models ->
            models.map { model ->
                ContactHelper.toConversationInfo(model)
            }
        }
    }

    suspend fun getConversationModels(): Result<List<ConversationModel>> {
        val userId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
        return runCatching {
            val conversationRepository: LDConversationRepository =
                ContactHelper.conversationRepository(userId) as LDConversationRepository
            conversationRepository.getConversationModels()
        }.onFailure {
            // Cancellation is propagated instead of being reported as a failure
            if (it is CancellationException) throw it
        }
    }
}
