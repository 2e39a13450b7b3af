/*
 * Fetches one user's detail by id, wrapped in UploadResult.
 */
package app.net

import app.sdk.common.core.net.model.user.UserDetail
import app.transfer.upload.result.UploadResult

interface PersonApi {
    suspend fun getUserById(userId: String): UploadResult<UserDetail>
}
