/*
 * Handles online presence calls by delegating to LDSdkNetworkApiImpl: a POST sets the visibility
 * flag, a POST asks for batch status and a GET asks for a single status. Each request attaches
 * buildCommonParams and a Gson TypeToken, so the reply parses into an UploadResult of the expected
 * payload. The two status queries pass the parsed result through UploadMapper.map with a transform
 * object. The visibility call returns the parsed result directly.
 */
package com.talrorel.core.impl.network

import app.sdk.common.api.presence.ScopeStatus
import app.net.OnlineApi
import lib.sdk.core.common.network.mapper.ResultMapper as UploadMapper
import app.sdk.common.core.net.model.request.BatchStatusRequest
import app.sdk.common.core.net.model.request.OnlineVisibilityRequest
import app.transfer.upload.result.UploadResult
import app.transfer.upload.state.OnlineScope
import com.google.gson.reflect.TypeToken

class OnlineApiImpl : OnlineApi {

    /** 可见性开关：v2/user/onlineVisibility */
    override suspend fun updateOnlineVisibility(visible: Boolean): UploadResult<Boolean> {
        // The anonymous TypeToken subclass keeps the generic argument at runtime, which Gson needs
        // in order to build UploadResult<Boolean>.
        return LDSdkNetworkApiImpl.post(
                path = "v2/user/onlineVisibility",
                body = OnlineVisibilityRequest(visible),
                type = object : TypeToken<UploadResult<Boolean>>() {}.type,
                extendParams = LDSdkNetworkApiImpl.buildCommonParams()
            )
    }

    /** 批量在线状态：v2/user/presence/status/batch */
    override suspend fun queryOnlineStatusBatch(
        userIds: List<String>,
        scope: OnlineScope
    ): UploadResult<List<ScopeStatus>> {
        // A sceneId that is not numeric becomes null in the request body, and the call still goes
        // ahead.
        val sceneId = scope.sceneId.toLongOrNull()
        // 忽略无法转换为数字的 userId
        val targetUserIds = ArrayList<Long>().also { ids ->
            userIds.forEach {
                userId ->
                val acceptableUserId = userId.trim().toLongOrNull() ?: return@forEach
                // For example, ["12", " 34 ", "abc"] becomes [12, 34]. If every id is rejected, an
                // empty list is still sent.
                ids.add(acceptableUserId)
            }
        }
        return UploadMapper.map(
            LDSdkNetworkApiImpl.post(
                path = "v2/user/presence/status/batch",
                body = BatchStatusRequest(
                    sceneType = scope.sceneType.value,
                    sceneId = sceneId,
                    userIds = targetUserIds
                ),
                type = object : TypeToken<UploadResult<List<ScopeStatus>>>() {}.type,
                extendParams = LDSdkNetworkApiImpl.buildCommonParams()
            ),
            OnlineStatusBatchTransform
        )
    }

    /** 单个在线状态：v2/user/presence/status，参数 userId / sceneType / sceneId */
    override suspend fun queryOnlineStatus(userId: String, scope: OnlineScope): UploadResult<ScopeStatus> {
        // Unlike the batch call, userId and sceneId go out as raw strings, with no trimming or
        // numeric check.
        val queries = mapOf(
            "userId" to userId,
            "sceneType" to scope.sceneType.value,
            "sceneId" to scope.sceneId
        )
        return UploadMapper.map(
            LDSdkNetworkApiImpl.get(
                path = "v2/user/presence/status",
                query = queries,
                type = object : TypeToken<UploadResult<ScopeStatus>>() {}.type,
                extendParams = LDSdkNetworkApiImpl.buildCommonParams()
            ),
            OnlineStatusTransform
        )
    }
}
