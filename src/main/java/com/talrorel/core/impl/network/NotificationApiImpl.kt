package com.talrorel.core.impl.network

import app.sdk.base.common.net.mapper.UploadResultMapper
import app.sdk.base.common.net.model.entity.NotificationItem
import app.transfer.upload.result.UploadResult
import com.google.gson.reflect.TypeToken

internal class NotificationApiImpl {
    /**
     * Sends no query parameters of its own, only buildCommonParams. NotificationsConverter maps
     * the wrapper to items.
     */
    suspend fun getNotifications(): UploadResult<List<NotificationItem>> {
        val api = LDSdkNetworkApiImpl.instance
        return UploadResultMapper.map(
            api.get(
                "message/notifications",
                emptyMap(),
                object : TypeToken<BaseResponse<NotificationArray?>>() {}.type,
                api.buildCommonParams()
            ),
            NotificationsConverter
        )
    }
}
