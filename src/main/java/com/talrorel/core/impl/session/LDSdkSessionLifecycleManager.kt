package com.talrorel.core.impl.session

import app.chat.failure.LDFailure
import app.sdk.core.internal.chat.history.ChatHistoryBuffer
import app.sdk.core.internal.chat.history.ChatHistoryIndex
import app.sdk.core.internal.chat.history.ChatHistoryPending
import app.log.Logger
import app.message.outgoing.OutgoingTaskStore
import app.sdk.core.internal.notification.cache.NotificationCache
import app.sdk.core.internal.session.CursorHolder
import app.sdk.core.internal.session.SessionUserStore
import app.transfer.upload.state.ScopeStatusStore
import app.sdk.core.internal.storage.local.cursor.CursorData
import app.store.state.MessageStorageRegistry
import app.transfer.upload.result.UploadResult
import app.util.ContactHelper
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.impl.chat.LDMessageManagerImpl
import com.talrorel.core.impl.chat.runtime.LDChatStateSyncCoordinator
import com.talrorel.core.impl.contact.LDContactEventCenter
import com.talrorel.core.impl.media.LDMediaDomainConfigManager
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import com.talrorel.core.impl.protocol.receive.LDAckAwaiter
import com.talrorel.core.impl.protocol.receive.LDProtocolAuthAwaiter
import com.talrorel.core.impl.storage.message.migration.LDLegacyDataMigrator
import com.talrorel.core.impl.storage.user.LDSettingsManagerImpl
import com.talrorel.core.impl.transfer.LDTransferManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import base.android.app.AppContext
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.withLock

/**
 * 会话生命周期管理器
 *
 * 统一管理：
 * - 登录成功后的启动流程（token 持久化、初始化同步、触发恢复）
 * - 本地会话恢复（启动时自动恢复或首次登录的持久化）
 * - 登出（远程登出后清理本地会话）
 */
object LDSdkSessionLifecycleManager {

    private const val TAG = "SdkSessionLifecycle"

    private val postLoginScope = AtomicReference<CoroutineScope?>()

    /**
     * Bounds the remote logout by timeoutMs and always clears the local session afterwards,
     * whether the remote call succeeded, failed or timed out. The remote result is what gets
     * returned. For example, with timeoutMs = 3000 and a server that answers after 5000 ms, the
     * caller gets a RUNTIME_LOGOUT_TIMEOUT failure, but local state is still wiped.
     */
    suspend fun logout(timeoutMs: Long): UploadResult<Unit> {
        // withTimeoutOrNull yields null when the deadline passes, and the elvis branch turns that
        // null into a timeout failure.
        val remote = kotlinx.coroutines.withTimeoutOrNull(timeoutMs) {
            LDSdkAuthManager.requestLogout()
        } ?: UploadResult.Failure(
            LDFailure(
                code = LDSdkError.RUNTIME_LOGOUT_TIMEOUT.code,
                sdkError = LDSdkError.RUNTIME_LOGOUT_TIMEOUT,
                rawMessage = ContactHelper.defaultText(null),
                detail = ContactHelper.defaultText(null),
            )
        )
        clearLocalSession()
        return remote
    }

    /**
     * Errors are logged and swallowed so that a media-domain failure never fails the login itself
     * or its sibling post-login tasks. source only labels the log line.
     */
    private suspend fun refreshMediaDomainConfigAfterLogin(source: String) {
        try {
            LDMediaDomainConfigManager.refreshFromRemoteOrRestoreLocal()
        } catch (error: Throwable) {
            Logger.warn(TAG, "refresh media domain failed after $source: ${error.message.orEmpty()}", error)
        }
    }

    /**
     * An auth failure is returned unchanged before anything is persisted. On success, the session
     * is persisted, the coordinator is told, and background tasks are launched. Success is
     * returned without waiting for any of those tasks.
     */
    suspend fun loginWithToken(token: String): UploadResult<Unit> {
        val loginResult = LDSdkAuthManager.loginWithToken(token)
        // The Success value of the auth call is taken as the user id for every later step.
        val userId = when (loginResult) {
            is UploadResult.Success -> loginResult.value
            is UploadResult.Failure -> return loginResult
        }

        // A failed save is only logged, so login still reports success even when the token could
        // not be stored for restore on the next start.
        persistLocalSession(
            userId = userId,
            token = token,
        )
        LDSdkSessionCoordinator.onLoginSucceeded(userId)
        launchPostLoginTasks(userId)
        return UploadResult.Success(Unit)
    }

    /**
     * Runs five independent fire-and-forget tasks, each catching and logging its own errors. No
     * ordering between them is guaranteed.
     */
    private fun launchPostLoginTasks(userId: String) {
        // Cancels any scope left from an earlier login, so tasks for a previous user stop before
        // the new user's tasks start.
        postLoginScope.getAndSet(null)?.cancel()
        // SupervisorJob keeps one failing child from cancelling its siblings. The scope is stored
        // so that a later login or clearLocalSession can cancel it.
        val startupScope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope ->
            postLoginScope.set(scope)
        }

        startupScope.launch { refreshMediaDomainConfigAfterLogin(source = "loginWithToken") }
        startupScope.launch {
            try {
                LDSdkSessionRecoveryCoordinator.recoverAfterLogin(userId)
            } catch (error: Throwable) {
                Logger.warn(TAG, "recoverAfterLogin failed: ${error.message.orEmpty()}", error)
            }
        }
        startupScope.launch {
            try {
                LDMessageManagerImpl.initializeMessageSync(emptyList())
            } catch (error: Throwable) {
                Logger.warn(TAG, "initializeMessageSync failed after login: ${error.message.orEmpty()}", error)
            }
        }
        startupScope.launch {
            // The failure checks work on two layers. onFailure catches exceptions thrown by the
            // call, while onSuccess inspects the Result the call itself returns, since a failure
            // can also arrive as a returned value.
            runCatching {
                LDSettingsManagerImpl.syncRemoteSettings()
            }.onFailure { error ->
                Logger.warn(TAG, "syncRemoteSettings failed after login: ${error.message.orEmpty()}", error)
            }.onSuccess { result ->
                result.exceptionOrNull()?.let { error ->
                    Logger.warn(TAG, "syncRemoteSettings result failure after login: ${error.message.orEmpty()}", error)
                }
            }
        }
        startupScope.launch {
            runCatching {
                // Looks up or creates the storage bundle for this user id, then syncs friends
                // through that bundle's contact repository.
                val contactRepository = MessageStorageRegistry.getOrCreateBundle(userId).contactRepository
                contactRepository.syncFriendsFromServer()
            }.onFailure { error ->
                Logger.warn(TAG, "syncFriends failed after login: ${error.message.orEmpty()}", error)
            }
        }
    }

    /**
     * Drops the login success value and keeps only the outcome. A failure is passed through as is.
     */
    internal suspend fun loginInternalForRestoredSession(): UploadResult<Unit> {
        return when (val loginResult = LDSdkAuthManager.loginInternal()) {
            is UploadResult.Success -> UploadResult.Success(Unit)
            is UploadResult.Failure -> loginResult
        }
    }

    private suspend fun persistLocalSession(userId: String, token: String) {
        try {
            LDSdkLocalSessionStore.save(userId, token)
        } catch (error: Throwable) {
            Logger.warn(TAG, "persist local session failed: ${error.message.orEmpty()}", error)
        }
    }

    /**
     * Cancels post-login work first, so background tasks cannot write state for the old user after
     * it is cleared. A failure to remove the stored session is logged and the remaining resets
     * still run.
     */
    suspend fun clearLocalSession() {
        postLoginScope.getAndSet(null)?.cancel()
        try {
            LDSdkLocalSessionStore.store.remove("ld_sdk_local_session")
        } catch (error: Throwable) {
            Logger.warn(TAG, "clear local session failed: ${error.message.orEmpty()}", error)
        }
        LDSdkAuthManager.setScopedUserId(null)
        // Resets the cursor to a default CursorData rather than null.
        CursorHolder.cursorData.set(CursorData())
        LDWsLongConnectionManager.disconnect()
        LDAckAwaiter.clear()
        LDProtocolAuthAwaiter.reset()
        LDChatStateSyncCoordinator.clearSeqCaches()
        // Each cache clears its entries and keys inside its own lock, so code holding that lock
        // never sees one collection cleared while the other still holds data.
        synchronized(ChatHistoryIndex.lock) {
            ChatHistoryIndex.entries.clear()
            ChatHistoryIndex.keys.clear()
        }
        synchronized(ChatHistoryBuffer.lock) {
            ChatHistoryBuffer.entries.clear()
            ChatHistoryBuffer.keys.clear()
        }
        synchronized(ChatHistoryPending.lock) {
            ChatHistoryPending.entries.clear()
            ChatHistoryPending.keys.clear()
        }
        synchronized(NotificationCache.lock) {
            NotificationCache.entries.clear()
            NotificationCache.keys.clear()
        }
        // 删除待发送任务的持久化文件
        OutgoingTaskStore.lock.withLock {
            // Deleting under OutgoingTaskStore.lock means the delete cannot interleave with other
            // code that uses the same lock around this file.
            val file = File(AppContext.context().filesDir, "im_outgoing_tasks.json")
            if (file.exists()) {
                file.delete()
            }
        }
        ScopeStatusStore.state.value = emptyMap()
        LDContactEventCenter.notifyFriendOnlineIdsChanged(emptySet())
        LDTransferManager.reset()
        LDSdkSessionCoordinator.sessionId.set(null)
        SessionUserStore.setUserId(null)
        // The auth state returns to NONE only as the last step, after every store and connection
        // above has been reset.
        LDSdkSessionCoordinator.authState.value = LDSdkAuthState.NONE
    }

    /**
     * Returns false when nothing is persisted. Otherwise it rebuilds local state for the stored
     * user without contacting the server and returns true. Unlike clearLocalSession, it does not
     * touch the cursor, history caches or the connection.
     */
    suspend fun restorePersistedSessionOnInitialize(): Boolean {
        val persisted = LDSdkLocalSessionStore.read() ?: return false

        LDSdkAuthManager.setScopedUserId(persisted.token)
        LDMediaDomainConfigManager.refreshInBackground()
        val persistedUserId = persisted.userId
        LDAckAwaiter.clear()
        LDProtocolAuthAwaiter.reset()
        LDChatStateSyncCoordinator.clearSeqCaches()
        ScopeStatusStore.state.value = emptyMap()
        LDContactEventCenter.notifyFriendOnlineIdsChanged(emptySet())
        // The session user id and the storage owner are set before the legacy migration runs for
        // the same id.
        SessionUserStore.setUserId(persistedUserId)
        MessageStorageRegistry.setOwner(persistedUserId)
        LDLegacyDataMigrator.migrateLegacyData(persistedUserId)
        // LOCAL_READY is published only after migrateLegacyData has returned.
        LDSdkSessionCoordinator.authState.value = LDSdkAuthState.LOCAL_READY
        return true
    }
}
