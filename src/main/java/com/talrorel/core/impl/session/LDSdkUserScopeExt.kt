/*
 * Inline wrappers that run a suspend block only once a user scope is ready, turning any thrown
 * error into a Result failure. A blank or missing MessageStorageRegistry owner fails with
 * IllegalStateException. A null ContactHelper.currentUser() fails with LDSdkException carrying
 * SDK_USER_SCOPE_NOT_READY.
 */
package com.talrorel.core.impl.session

import app.util.ContactHelper
import app.store.state.MessageStorageRegistry
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import java.util.concurrent.CancellationException

internal suspend inline fun <T> runWithDatabaseOwnerCatching(
    crossinline block: suspend () -> T
): Result<T> {
    // A null or blank owner returns the failure without calling block.
    MessageStorageRegistry.getOwner()
        ?.takeIf { it.isNotBlank() }
        ?: return Result.failure(IllegalStateException("sdk user scope not ready"))

    return try {
        Result.success(block())
    } catch (e: Throwable) {
        // Cancellation is propagated rather than wrapped into a failure.
        if (e is CancellationException) throw e
        Result.failure(e)
    }
}

internal suspend inline fun <T> runWithReadyUserCatching(
    crossinline block: suspend () -> T
): Result<T> {
    // Only the null check matters here; the user value itself is not passed to block.
    ContactHelper.currentUser()
        ?: return Result.failure(
            LDSdkException(
                sdkError = LDSdkError.SDK_USER_SCOPE_NOT_READY
            )
        )

    return try {
        Result.success(block())
    } catch (e: Throwable) {
        // Cancellation is propagated rather than wrapped into a failure.
        if (e is CancellationException) throw e
        Result.failure(e)
    }
}
