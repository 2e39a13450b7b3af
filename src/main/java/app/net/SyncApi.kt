package app.net

import app.transfer.upload.result.UploadResult

interface SyncApi {
    /** True when [targetId] is a friend of [userId]. */
    suspend fun checkFriendship(userId: String, targetId: String): UploadResult<Boolean>
}
