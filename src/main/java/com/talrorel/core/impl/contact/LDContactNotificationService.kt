package com.talrorel.core.impl.contact

import app.util.ContactHelper
import com.talrorel.core.common.contact.LDFriendRelationChangeReason
import com.talrorel.core.common.contact.model.LDNotificationScope
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import java.util.concurrent.CancellationException

/** The contact SDK's friend requests and their unread state, on the current user's contact repository. */
internal object LDContactNotificationService {
    suspend fun getFriendNotificationsFromLocal() = withRepository { it.getFriendNotificationsFromLocal() }

    /** The server list has no paging: [cursor] is not sent, and [reset] forces a refresh without first marking read. */
    suspend fun refreshContactRequests(cursor: String?, reset: Boolean): Result<Unit> =
        withRepository { it.refreshContactRequests(LDNotificationScope.Friend, reset) }

    suspend fun getNotificationUnreadSummary() = withRepository { it.getNotificationUnreadSummary() }

    suspend fun markFriendRequestsRead(): Result<Unit> =
        withRepository { it.markNotificationScopeRead(LDNotificationScope.Friend) }

    suspend fun acceptFriendRequest(userId: String): Result<Unit> = withRepository {
        it.acceptFriendRequest(userId.trim())
        LDContactEventCenter.notifyFriendRelationChanged(LDFriendRelationChangeReason.UPDATED)
    }

    suspend fun rejectFriendRequest(userId: String): Result<Unit> =
        withRepository { it.rejectFriendRequest(userId.trim()) }

    private suspend fun <T> withRepository(block: suspend (LDContactRepository) -> T): Result<T> {
        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
        return runCatching { block(ContactHelper.repositoryFor(currentUserId)) }
            .onFailure { if (it is CancellationException) throw it }
    }
}
