/*
 * Serves blacklist reads and updates for the contact SDK. Every call goes through withRepository,
 * which finds the current user and runs the block on that user's contact repository. Any failure
 * comes back inside a Result, except cancellation. User ids are trimmed before use. An update
 * reports a friend-relation change with UPDATED, but only after the repository call has returned
 * without throwing.
 */
package com.talrorel.core.impl.contact

import app.sdk.core.api.model.contact.FriendProfile
import app.util.ContactHelper
import com.talrorel.core.common.contact.LDFriendRelationChangeReason
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import java.util.concurrent.CancellationException

/** The contact SDK's blacklist: each call runs on the current user's contact repository. */
internal object LDContactBlacklistService {
    suspend fun getBlacklistFromLocal(): Result<List<FriendProfile>> = withRepository { it.getBlacklistFromLocal() }

    suspend fun getBlacklistFromServer(): Result<List<FriendProfile>> =
        withRepository { it.getBlacklistIncrementallyAndSync() }

    suspend fun getAllBlacklistFromServer(): Result<List<FriendProfile>> =
        withRepository { it.getBlacklistAndSync(0L, true) }

    suspend fun checkFriendBlacklist(userId: String): Result<Boolean> =
        withRepository { it.checkFriendBlacklist(userId.trim()) }

    suspend fun updateFriendBlacklist(userId: String, blocked: Boolean): Result<Unit> = withRepository {
        it.updateFriendBlacklist(userId.trim(), blocked)
        // If the repository call throws, this line is skipped, so listeners hear of a change only
        // after the update has succeeded.
        LDContactEventCenter.notifyFriendRelationChanged(LDFriendRelationChangeReason.UPDATED)
    }

    private suspend fun <T> withRepository(block: suspend (LDContactRepository) -> T): Result<T> {
        // When there is no current user, the call fails with SDK_USER_SCOPE_NOT_READY before any
        // repository is touched.
        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
        // Cancellation is thrown again rather than wrapped, so that coroutine cancellation still
        // reaches the caller. Kotlin's CancellationException is the same type as
        // java.util.concurrent.CancellationException.
        return runCatching { block(ContactHelper.repositoryFor(currentUserId)) }
            .onFailure { if (it is CancellationException) throw it }
    }
}
