/*
 * Queries users' online status within an OnlineScope through the network online API and mirrors
 * successful results into ScopeStatusStore. queryOnlineBatch cleans and validates the IDs, queries
 * them in chunks of 200, and replaces the stored entries for every ID requested in a successful
 * chunk. In the friend scene it also notifies LDContactEventCenter. syncOnline runs
 * resolveSyncUserIds and then queryOnlineBatch. resolveSyncUserIds falls back to the current SDK
 * user's locally stored friend IDs when the given list is empty. updateMyOnlineVisibility requires
 * a current SDK user before it calls the network.
 */
package com.talrorel.core.impl.online

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.contact.LDContactEventCenter
import com.talrorel.core.impl.contact.LDContactRepository
import com.talrorel.core.impl.network.LDSdkNetworkApiImpl
import app.chat.failure.LDFailure
import app.sdk.common.api.presence.ScopeStatus
import app.util.ContactHelper
import app.log.Logger
import app.store.state.MessageStorageRegistry
import app.transfer.upload.result.UploadResult
import app.transfer.upload.state.OnlineScope
import app.transfer.upload.state.ScopeKey
import app.transfer.upload.state.ScopeStatusStore
import kotlinx.coroutines.flow.update

/**
 * 在线状态管理器实现
 *
 * 在线状态按 [OnlineScope] 隔离，写入 [ScopeStatusStore]。
 */
internal object LDOnlineManagerImpl {

    /**
     * 批量查询在线状态，结果写入 [ScopeStatusStore]，按 [scope] 维度隔离
     */
    suspend fun queryOnlineBatch(userIds: List<String>, scope: OnlineScope): Result<Map<String, ScopeStatus>> {
        // IDs are trimmed, blanks are dropped and duplicates are removed, so [" 7", "7", ""]
        // becomes ["7"].
        val normalizedUserIds = userIds.asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .toList()
        if (normalizedUserIds.isEmpty()) return Result.success(emptyMap())
        // Every remaining ID must parse as a Long. A single ID such as "abc" fails the whole call
        // before any request is sent.
        if (normalizedUserIds.any { it.toLongOrNull() == null }) {
            return Result.failure(LDSdkException(LDSdkError.USER_ID_LIST_INVALID))
        }

        val resultMap = mutableMapOf<String, ScopeStatus>()
        // 记录第一个失败原因，所有分片处理完后统一返回
        var firstFailure: LDFailure? = null
        // Chunks are sent one after another, so 450 IDs give requests of 200, 200 and 50.
        for (chunk in normalizedUserIds.chunked(200)) {
            // 单个分片失败不阻断其余分片的查询
            val result = LDSdkNetworkApiImpl.onlineApi.queryOnlineStatusBatch(chunk, scope)

            when (result) {
                is UploadResult.Failure -> {
                    // 记录第一个失败，继续处理后续分片
                    if (firstFailure == null) firstFailure = result.failure
                    Logger.error(
                        "OnlineManager",
                        "queryOnlineBatch failed scene=${scope.sceneType}/${scope.sceneId} size=${chunk.size}: ${result.failure}",
                        null
                    )
                }
                is UploadResult.Success -> {
                    // A null value counts as no statuses, so the requested IDs are still cleared
                    // from the store below.
                    val statuses = result.value ?: emptyList()
                    // 先清除本批请求用户在该 scope 下的旧状态，再写入返回的状态
                    val storeScope = ContactHelper.normalizeScope(scope)
                    val requested = chunk.asSequence()
                        .map(String::trim)
                        .filter(String::isNotBlank)
                        .toSet()
                    // Statuses that normalizeStatus maps to null stay out of the store but are
                    // still added to resultMap further down.
                    val snapshot = statuses.mapNotNull { status ->
                        ContactHelper.normalizeStatus(status)?.let { normalized ->
                            ScopeKey(normalized.userId, storeScope) to normalized
                        }
                    }.toMap()
                    ScopeStatusStore.state.update { current ->
                        current.toMutableMap().apply {
                            // Removing before putAll means a requested ID missing from the
                            // response loses its old entry instead of keeping a stale one. Entries
                            // for IDs outside this chunk are untouched.
                            requested.forEach { remove(ScopeKey(it, storeScope)) }
                            putAll(snapshot)
                        }
                    }

                    // 好友场景广播
                    if (scope.sceneType == LDOnlineSceneType.FRIEND) {
                        // This runs once per successful chunk, so 450 friend IDs can trigger up to
                        // three notifications.
                        LDContactEventCenter.notifyFriendOnlineIdsChanged(
                            ScopeStatusStore.getNamesForScope(scope)
                        )
                    }

                    // 合并到结果 Map
                    statuses.forEach { resultMap[it.userId] = it }
                }
            }
        }

        // 返回记录的失败，用 LDSdkException 包装以纳入 SDK 统一错误体系
        firstFailure?.let { return Result.failure(LDSdkException(it, null)) }
        // This is reached only when every chunk succeeded. If any chunk failed, the statuses from
        // successful chunks stay stored but the caller gets only the first failure.
        return Result.success(resultMap)
    }

    /**
     * 查询单个用户在 [scope] 下的在线状态，成功时写入 [ScopeStatusStore]
     */
    suspend fun queryOnline(userId: String, scope: OnlineScope): Result<ScopeStatus?> {
        // 网络查询
        val result = LDSdkNetworkApiImpl.onlineApi.queryOnlineStatus(userId.trim(), scope)
        // Only a non-null status is stored and broadcast. A successful null leaves the store
        // unchanged and returns null.
        return when (result) {
            is UploadResult.Success -> {
                result.value?.let { status ->
                    ScopeStatusStore.updateStatus(scope, status)
                    if (scope.sceneType == LDOnlineSceneType.FRIEND) {
                        LDContactEventCenter.notifyFriendOnlineIdsChanged(
                            ScopeStatusStore.getNamesForScope(scope)
                        )
                    }
                }
                Result.success(result.value)
            }
            is UploadResult.Failure -> Result.failure(result.failure.toException())
        }
    }

    /**
     * Returns the cleaned given IDs when any remain, and unlike queryOnlineBatch it does not check
     * that they are numeric.
     */
    suspend fun resolveSyncUserIds(
        scope: OnlineScope,
        userIds: List<String>,
    ): Result<List<String>> {
        val normalizedUserIds = userIds.asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .toList()
        if (normalizedUserIds.isNotEmpty()) {
            return Result.success(normalizedUserIds)
        }
        // 空列表：从本地读取 scope 对应的用户列表
        // bundleUserId 取当前登录的 SDK 用户 ID，而不是 scope.sceneId
        val bundleUserId = ContactHelper.currentSdkUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
        val bundle = MessageStorageRegistry.getOrCreateBundle(bundleUserId)
        return when (scope.sceneType) {
            LDOnlineSceneType.FRIEND -> {
                // The cast throws if the bundle holds another repository type, and syncOnline's
                // runCatching turns that into a failure.
                val repository = bundle.contactRepository as LDContactRepository
                Result.success(repository.getFriendIdsFromLocal())
            }
        }
    }

    suspend fun syncOnline(
        scope: OnlineScope,
        userIds: List<String>,
    ): Result<Unit> = runCatching {
        // getOrThrow inside runCatching turns a failure from either step into this call's failure.
        // The map below then discards the status map.
        val normalizedUserIds = resolveSyncUserIds(scope, userIds).getOrThrow()
        queryOnlineBatch(normalizedUserIds, scope).getOrThrow()
    }.map { }

    /**
     * 更新当前用户在线状态可见配置
     */
    suspend fun updateMyOnlineVisibility(visible: Boolean): Result<Unit> {
        // Checked first so that no request is sent without a current SDK user.
        if (ContactHelper.currentSdkUserId() == null) {
            return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
        }

        // 网络更新
        val result = LDSdkNetworkApiImpl.onlineApi.updateOnlineVisibility(visible)
        return when (result) {
            is UploadResult.Success -> Result.success(Unit)
            is UploadResult.Failure -> Result.failure(result.failure.toException())
        }
    }
}
