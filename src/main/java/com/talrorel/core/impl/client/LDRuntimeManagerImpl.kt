/*
 * Acts as the runtime entry point: it keeps a background connection and the event service running,
 * and it routes session and settings calls only after initialization is confirmed. Accessing the
 * object runs its init block, which starts the connection. `addListener` starts the connection
 * again if the earlier job has ended. Each session or settings call first checks `InitFlagHolder`
 * and returns an `SDK_NOT_INITIALIZED` failure when that check is false.
 */
package com.talrorel.core.impl.client

import app.bootstrap.transport.TransportInfo
import app.sdk.base.api.bootstrap.transport.TransportListener
import app.sdk.base.internal.runtime.ConnectionState
import app.sdk.base.internal.runtime.ListenerRegistry
import app.sdk.core.impl.state.InitFlagHolder
import app.transfer.upload.result.UploadResult
import app.transfer.upload.result.toResult
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import com.talrorel.core.impl.session.LDSdkSessionLifecycleManager
import kotlinx.coroutines.launch
import kotlin.Result

internal object LDRuntimeManagerImpl : TransportInfo {
    /**
     * This runs on first access to the object, so the connection starts without any explicit call.
     */
    init {
        startConnection()
    }

    fun startConnection() {
        // The connection job is launched only once; the flag is cleared when it completes.
        if (ConnectionState.started.compareAndSet(false, true)) {
            // The job runs on the shared IO scope, whose supervisor job keeps a failing connect
            // from cancelling the other jobs there.
            LDRuntimeServiceScope.getScope().launch {
                LDRuntimeConnectionService.connect()
            }.invokeOnCompletion {
                ConnectionState.started.set(false)
            }
        }
        // This runs on every call, even when the compare-and-set failed because a connection job
        // is already running.
        LDRuntimeEventService.ensureStarted()
    }

    override fun addListener(listener: TransportListener) {
        startConnection()
        LDRuntimeEventService.ensureStarted()
        // The listener is added whether or not the connection job launched on this call.
        ListenerRegistry.state.listeners.add(listener)
    }

    override suspend fun loginWithToken(serverUrl: String): Result<Unit> {
        // An uninitialized call returns a `Result.failure` carrying `SDK_NOT_INITIALIZED` instead
        // of throwing.
        if (!isInitialized()) return notInitializedResult()
        val result = if (InitFlagHolder.isInitialized()) {
            LDSdkSessionLifecycleManager.loginWithToken(serverUrl)
        } else {
            UploadResult.Failure(message = "LDClient is not initialized. Call LDClient.initialize(context, config) before using SDK APIs.")
        }
        return result.toResult()
    }

    override suspend fun logout(clientMsgId: Long): Result<Unit> {
        if (!isInitialized()) return notInitializedResult()
        val result = if (InitFlagHolder.isInitialized()) {
            LDSdkSessionLifecycleManager.logout(clientMsgId)
        } else {
            UploadResult.Failure(message = "LDClient is not initialized. Call LDClient.initialize(context, config) before using SDK APIs.")
        }
        return result.toResult()
    }

    /**
     * This returns an empty string both when the SDK is uninitialized and when there is no current
     * session id, so callers cannot tell the two cases apart.
     */
    override fun getSessionId(): String {
        if (!isInitialized()) return ""
        return if (InitFlagHolder.isInitialized()) LDSdkSessionCoordinator.currentSessionId().orEmpty() else ""
    }

    fun isInitialized(): Boolean = InitFlagHolder.isInitialized()

    fun notInitializedResult(): Result<Unit> {
        return Result.failure(LDSdkException(LDSdkError.SDK_NOT_INITIALIZED))
    }

    /**
     * Settings updates share the same initialization guard and pass the service's `Result` through
     * unchanged.
     */
    suspend fun updateAllowFriendAdd(allow: Boolean): Result<Unit> {
        if (!isInitialized()) return notInitializedResult()
        return LDRuntimeSettingsService.updateAllowFriendAdd(allow)
    }

    suspend fun updateMyOnlineVisibility(visible: Boolean): Result<Unit> {
        if (!isInitialized()) return notInitializedResult()
        return LDRuntimeSettingsService.updateMyOnlineVisibility(visible)
    }
}
