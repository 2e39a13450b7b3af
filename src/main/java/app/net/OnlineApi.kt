/*
 * Presence endpoints: a visibility switch, plus status queries for one user or a batch, each
 * within an OnlineScope.
 */
package app.net

import app.sdk.common.api.presence.ScopeStatus
import app.transfer.upload.result.UploadResult
import app.transfer.upload.state.OnlineScope

interface OnlineApi {
    suspend fun updateOnlineVisibility(visible: Boolean): UploadResult<Boolean>
    suspend fun queryOnlineStatusBatch(userIds: List<String>, scope: OnlineScope): UploadResult<List<ScopeStatus>>
    suspend fun queryOnlineStatus(userId: String, scope: OnlineScope): UploadResult<ScopeStatus>
}
