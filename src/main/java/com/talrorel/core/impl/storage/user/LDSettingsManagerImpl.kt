/*
 * Holds the signed-in user's SDK settings. An include-archived flag lives in a state flow, and
 * each change to it triggers a refresh of the total unread count. Friend archive and no-disturb
 * flags are sent to the server and mirrored into the owner's local database. The sync methods take
 * complete id lists from the server and reconcile local rows against them, then notify the
 * conversation read model with source HTTP_SYNC. The single-friend update methods call the server
 * first and write locally only after a non-failure response, tagging read-model updates LOCAL_API;
 * a network failure returns Result.failure with NETWORK_REQUEST_FAILED and the response code.
 */
package com.talrorel.core.impl.storage.user

import androidx.room.withTransaction
import app.bootstrap.AppConfig
import app.sdk.base.common.net.model.entity.DisturbParams
import app.sdk.base.common.net.model.entity.FriendArchiveParams
import app.transfer.upload.result.UploadResult
import app.bootstrap2.ScopeManager
import app.store.state.MessageStorageRegistry
import app.client.data.local.store.friend.db.entity.ContactRelation
import app.sdk.base.internal.store.settings.FriendAddSetting
import app.sdk.base.internal.store.settings.FriendArchiveSetting
import app.sdk.base.internal.store.settings.FriendNoDisturbSetting
import app.transfer.model.CoroutineUtils
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.event.LDInternalDomainEventSource
import com.talrorel.core.impl.network.LDSdkNetworkApiImpl
import com.talrorel.core.impl.network.model.friend.LDFriendStatus
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import com.talrorel.core.impl.storage.conversation.LDConversationReadModelUpdater
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal object LDSettingsManagerImpl {
    private val sdkSettingStore by lazy { SdkSettingManager() }
    private val scope = ScopeManager.createScope()
    /**
     * Long-running collector started by applySettings; it is replaced only when it is null or no
     * longer active, so repeated calls never run two collectors at once.
     */
    private var unreadRefreshJob: Job? = null
    /**
     * Starts as true, so isIncludeArchived reports true until applySettings first runs.
     */
    private val includeArchivedFlow = MutableStateFlow(true)

    // Best-effort refresh; failures are swallowed.
    private suspend fun refreshUnreadForIncludeArchivedSetting(ownerUserId: String) {
        runCatching {
            MessageStorageRegistry
                .getOrCreateBundle(ownerUserId)
                .conversationRepository
                .refreshTotalUnreadCount()
        }
    }

    fun isIncludeArchived(): Boolean = includeArchivedFlow.value

    fun applySettings(config: AppConfig) {
        includeArchivedFlow.value = config.includeArchived
        // A job that has completed or been cancelled counts as absent, so the collector is
        // restarted in that case.
        if (unreadRefreshJob == null || unreadRefreshJob?.isActive != true) {
            unreadRefreshJob =
                scope.launch {
                    // collectLatest cancels an unfinished refresh when a new ready user id
                    // arrives, and a null id (no ready user) is skipped.
                    LDSdkSessionCoordinator.observeReadyUserId().collectLatest { ownerUserId ->
                        ownerUserId?.let { refreshUnreadForIncludeArchivedSetting(it) }
                    }
                }
        }
        // Refreshes immediately for the current user so the new flag takes effect without waiting
        // for the ready-user flow.
        LDSdkSessionCoordinator.getCurrentUserId()?.let { ownerUserId ->
            scope.launch {
                refreshUnreadForIncludeArchivedSetting(ownerUserId)
            }
        }
    }

    suspend fun syncFriendArchiveToDb(archivedFriendIds: List<String>) {
        val ownerUserId = MessageStorageRegistry.getOwner()
        val db = MessageStorageRegistry.getDatabase(ownerUserId)
        val remoteSet = archivedFriendIds.toSet()
        // Local ids are trimmed and blank ones are dropped before they are compared with the
        // server list.
        val localArchived =
            db
                .conversationDao()
                .getArchivedIds(0)
                .mapNotNull { it.trim().takeIf(String::isNotBlank) }
                .toSet()
        // Locally archived conversations that the server no longer reports as archived.
        val toUnarchive = localArchived - remoteSet
        val readModelUpdater = LDConversationReadModelUpdater(db)
        // Every remote id is rewritten as archived, including ids that were already archived
        // locally.
        if (archivedFriendIds.isNotEmpty()) {
            readModelUpdater.updateArchiveCachedBulk(
                userId = 0,
                conversationIds = archivedFriendIds,
                isArchived = true,
                source = LDInternalDomainEventSource.HTTP_SYNC,
            )
        }
        if (toUnarchive.isNotEmpty()) {
            readModelUpdater.updateArchiveCachedBulk(
                userId = 0,
                conversationIds = toUnarchive,
                isArchived = false,
                source = LDInternalDomainEventSource.HTTP_SYNC,
            )
        }
    }

    suspend fun syncFriendNoDisturbToDb(noDisturbFriendIds: List<String>) {
        val ownerUserId = MessageStorageRegistry.getOwner()
        val db = MessageStorageRegistry.getDatabase(ownerUserId)
        val remoteSet = noDisturbFriendIds.toSet()
        // Declared outside the transaction because the cleared ids are still needed afterwards to
        // choose the read-model targets.
        var toClear = emptySet<String>()
        // A single timestamp is shared by every row written in this sync.
        val updatedAt = System.currentTimeMillis()

        // Sets the flag for remote ids, inserts contacts that are missing locally
        // and clears the flag on local entries absent from the remote list.
        db.withTransaction {
            val store = db.friendRelationDao()
            val localNoDisturb = store.getDisturbFriendIds().toSet()
            // Example: local {a, b} and remote [b, c] give toClear {a}.
            toClear = localNoDisturb - remoteSet

            if (noDisturbFriendIds.isNotEmpty()) {
                store.updateDisturbStatuses(noDisturbFriendIds, 1, updatedAt)
                // updateDisturbStatuses only touches rows that exist, so this lookup finds the
                // remote ids that still have no contact row.
                val existing = store.getRelations(noDisturbFriendIds).map { it.friendId }.toSet()
                val missing = noDisturbFriendIds.filter { it !in existing }
                if (missing.isNotEmpty()) {
                    // Missing friends get a placeholder contact with Unknown status, so the
                    // no-disturb flag is stored even before a real relation row exists.
                    store.insertRelations(
                        missing.map { friendId ->
                            ContactRelation(
                                friendId = friendId,
                                disturbStatus = 1,
                                status = LDFriendStatus.Unknown.rawValue,
                                localUpdatedAt = updatedAt,
                            )
                        },
                    )
                }
            }
            if (toClear.isNotEmpty()) {
                store.updateDisturbStatuses(toClear.toList(), 0, updatedAt)
            }
        }
        val readModelUpdater = LDConversationReadModelUpdater(db)
        // Remote ids followed by the cleared ids, for example [b, c, a]; duplicates in the input
        // list pass through unchanged.
        val targetIds = noDisturbFriendIds + toClear
        if (targetIds.isNotEmpty()) {
            readModelUpdater.refreshDisturbStates(
                userId = 0,
                conversationIds = targetIds,
                source = LDInternalDomainEventSource.HTTP_SYNC,
            )
        }
        // Runs on every call, even when no ids changed.
        readModelUpdater.syncAllReadModels()
    }

    /**
     * Checks only that the fetch did not fail; nothing from the response is stored here.
     */
    internal suspend fun syncRemoteSettings(): Result<Unit> {
        val response = LDSdkNetworkApiImpl.settingsApi.fetchSettings()
        if (response is UploadResult.Failure) {
            return Result.failure(
                CoroutineUtils.buildSdkException(
                    LDSdkError.NETWORK_REQUEST_FAILED,
                    "SettingsManager",
                    "code=${response.failure.code}",
                ),
            )
        }
        return Result.success(Unit)
    }

    suspend fun updateAllowFriendAdd(setting: FriendAddSetting): Result<Unit> {
        val response =
            LDSdkNetworkApiImpl
                .userApi
                .allowFriendAdd(setting.allowFriendAdd)
        if (response is UploadResult.Failure) {
            return Result.failure(
                CoroutineUtils.buildSdkException(
                    LDSdkError.NETWORK_REQUEST_FAILED,
                    "SettingsManager",
                    "code=${response.failure.code}",
                ),
            )
        }
        return Result.success(Unit)
    }

    suspend fun updateFriendArchive(setting: FriendArchiveSetting): Result<Unit> {
        // The trimmed id is used for both the request and the local update, and a blank id fails
        // with FRIEND_ID_REQUIRED before any network call.
        val normalizedFriendId = setting.friendId.trim()
        if (normalizedFriendId.isEmpty()) {
            return Result.failure(
                LDSdkException(LDSdkError.FRIEND_ID_REQUIRED),
            )
        }
        val response =
            LDSdkNetworkApiImpl
                .friendApi
                .archiveFriend(
                    FriendArchiveParams(
                        friendId = normalizedFriendId,
                        archived = setting.archived,
                    ),
                )
        if (response is UploadResult.Failure) {
            return Result.failure(
                CoroutineUtils.buildSdkException(
                    LDSdkError.NETWORK_REQUEST_FAILED,
                    "SettingsManager",
                    "code=${response.failure.code}",
                ),
            )
        }

        // Local state changes only after the server call did not fail, so a failed request leaves
        // the database untouched.
        val ownerUserId = MessageStorageRegistry.getOwner()
        val db = MessageStorageRegistry.getDatabase(ownerUserId)
        val readModelUpdater = LDConversationReadModelUpdater(db)
        readModelUpdater.updateArchiveCachedBulk(
            userId = 0,
            conversationIds = listOf(normalizedFriendId),
            isArchived = setting.archived,
            source = LDInternalDomainEventSource.LOCAL_API,
        )
        return Result.success(Unit)
    }

    suspend fun updateFriendNoDisturb(setting: FriendNoDisturbSetting): Result<Unit> {
        val normalizedFriendId = setting.friendId.trim()
        if (normalizedFriendId.isEmpty()) {
            return Result.failure(
                LDSdkException(LDSdkError.FRIEND_ID_REQUIRED),
            )
        }
        // 1 means enabled and 0 means disabled, the same values syncFriendNoDisturbToDb writes.
        val flag = if (setting.enabled) 1 else 0
        val response =
            LDSdkNetworkApiImpl
                .friendApi
                .updateDisturb(
                    DisturbParams(
                        friendId = normalizedFriendId,
                        disturb = setting.enabled,
                    ),
                )
        if (response is UploadResult.Failure) {
            return Result.failure(
                CoroutineUtils.buildSdkException(
                    LDSdkError.NETWORK_REQUEST_FAILED,
                    "SettingsManager",
                    "code=${response.failure.code}",
                ),
            )
        }
        val updatedAt = System.currentTimeMillis()
        val ownerUserId = MessageStorageRegistry.getOwner()
        val db = MessageStorageRegistry.getDatabase(ownerUserId)
        db.withTransaction {
            val store = db.friendRelationDao()
            // The number of rows updated; 0 means the friend has no contact row yet.
            val affected =
                store.updateDisturbStatus(
                    friendId = normalizedFriendId,
                    disturbStatus = flag,
                    localUpdatedAt = updatedAt,
                )
            // No existing contact row: create one only when enabling.
            if (affected == 0 && setting.enabled) {
                // Disabling for a friend without a row writes nothing locally, but the read model
                // below is still refreshed.
                store.insertRelation(
                    ContactRelation(
                        friendId = normalizedFriendId,
                        disturbStatus = flag,
                        status = LDFriendStatus.Unknown.rawValue,
                        localUpdatedAt = updatedAt,
                    ),
                )
            }
        }
        val readModelUpdater = LDConversationReadModelUpdater(db)
        // Runs after the transaction commits, so the refresh sees the new flag.
        readModelUpdater.refreshDisturbStates(
            userId = 0,
            conversationIds = listOf(normalizedFriendId),
            source = LDInternalDomainEventSource.LOCAL_API,
        )
        return Result.success(Unit)
    }
}
