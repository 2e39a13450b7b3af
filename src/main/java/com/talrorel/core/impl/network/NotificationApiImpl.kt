/*
 * Fetches the notification list from message/notifications with a GET that has no query parameters
 * but passes buildCommonParams(). NotificationsConverter then turns the NotificationArray payload
 * into a list of NotificationItem, and the class keeps no state.
 */
package com.talrorel.core.impl.network

import app.net.NotificationApi
import lib.sdk.core.common.network.mapper.ResultMapper as UploadResultMapper
import app.sdk.common.core.net.model.notification.NotificationItem
import app.transfer.upload.result.UploadResult
import com.google.gson.reflect.TypeToken

internal class NotificationApiImpl : NotificationApi {
    override suspend fun getNotifications(): UploadResult<List<NotificationItem>> {
        val api = LDSdkNetworkApiImpl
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
