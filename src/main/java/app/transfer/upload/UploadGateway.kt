/*
 * Declares a two-step upload: prepareUpload gives an UploadExecutionContext, then executeUpload
 * takes it with the same request, reports progress as current and total counts, and returns an
 * UploadTicketSource.
 */
package app.transfer.upload

import app.transfer.model.UploadExecutionContext
import app.transfer.model.UploadRequest

interface UploadGateway : UploadBase {
    suspend fun prepareUpload(request: UploadRequest): UploadExecutionContext

    suspend fun executeUpload(
        context: UploadExecutionContext,
        request: UploadRequest,
        onProgress: (current: Long, total: Long) -> Unit
    ): UploadTicketSource
}
