/*
 * Share endpoints with star-projected results; the shortCode may be null.
 */
package app.net

import app.transfer.upload.result.UploadResult

interface ShareApi {
    suspend fun getShareInfo(shortCode: String?): UploadResult<*>
    suspend fun generateShare(): UploadResult<*>
    suspend fun forceGenerateShare(): UploadResult<*>
}
