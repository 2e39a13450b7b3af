/*
 * Declares a suspending confirmation step that answers with an UploadResult carrying no value.
 */
package app.transfer.model

import app.transfer.upload.result.UploadResult

interface UploadConfirmer {
    suspend fun confirmUpload(payload: UploadConfirmPayload): UploadResult<Unit>
}
