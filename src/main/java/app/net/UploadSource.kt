package app.net

import com.talrorel.core.impl.transfer.upload.LDUploadFileType
import app.transfer.model.StsUploadTicket
import app.transfer.upload.result.UploadResult

interface UploadSource {
    /**
     * Suspends until the upload ends; a success result carries the StsUploadTicket.
     */
    suspend fun uploadFile(type: LDUploadFileType, path: String): UploadResult<StsUploadTicket>
}
