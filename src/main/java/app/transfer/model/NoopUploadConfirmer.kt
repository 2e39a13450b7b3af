/*
 * Implements UploadConfirmer by reporting success for every payload without reading it.
 */
package app.transfer.model

import app.transfer.upload.result.UploadResult

class NoopUploadConfirmer : UploadConfirmer {
    override suspend fun confirmUpload(payload: UploadConfirmPayload): UploadResult<Unit> {
        return UploadResult.Success(Unit)
    }
}
