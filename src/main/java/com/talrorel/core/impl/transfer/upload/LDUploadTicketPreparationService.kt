/*
 * Turns an upload request into an execution context by fetching an upload ticket from the system
 * API. The extension hint is normalised before it is sent, and a failed fetch throws.
 */
package com.talrorel.core.impl.transfer.upload

import app.net.NetworkApi
import app.transfer.upload.result.UploadResult as ApiResult
import app.transfer.model.UploadExecutionContext
import app.transfer.model.UploadRequest
import java.util.Locale

class LDUploadTicketPreparationService(
    private val networkManager: NetworkApi,
) {
    /**
     * Another name for prepare with the same behaviour.
     */
    suspend fun prepareUpload(request: UploadRequest): UploadExecutionContext = prepare(request)

    suspend fun prepare(request: UploadRequest): UploadExecutionContext {
        // " .JPG " becomes "jpg". A null hint stays null and is sent as a null fileType.
        val normalizedExtension = request.fallbackExtension
            ?.trim()
            ?.removePrefix(".")
            ?.lowercase(Locale.ROOT)
        val uploadEntries = networkManager.systemApi.fetchStsUploadTicket(
            type = request.fileType,
            fileType = normalizedExtension
        )

        // A Failure is turned into an IllegalStateException carrying the API message.
        val ticket = when (uploadEntries) {
            is ApiResult.Success -> uploadEntries.value
            is ApiResult.Failure -> error(
                "fetch upload ticket failed: ${uploadEntries.message}",
            )
        }
        val request = UploadExecutionContext(
            ticket = ticket,
            fileType = request.fileType,
        )
        return request
    }
}
