package app.net

import app.transfer.upload.result.UploadResult

interface SettingsApi {
    /** The user's remote settings; callers only look at success or failure. */
    suspend fun fetchSettings(): UploadResult<Any?>
}
