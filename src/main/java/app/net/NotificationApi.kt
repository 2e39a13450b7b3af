/*
 * A single suspend endpoint listing notifications, wrapped in UploadResult.
 */
package app.net

import app.sdk.common.core.net.model.notification.NotificationItem
import app.transfer.upload.result.UploadResult

interface NotificationApi {
    suspend fun getNotifications(): UploadResult<List<NotificationItem>>
}
