package app.net

import com.talrorel.core.impl.transfer.upload.LDUploadFileType
import app.transfer.model.StsUploadTicket
import app.transfer.upload.result.UploadResult

interface UploadSource {
    /**
     * Suspends until the server answers; a success result carries the StsUploadTicket for one upload of
     * [type] with the file extension [fileType].
     */
    suspend fun fetchStsUploadTicket(type: LDUploadFileType, fileType: String?): UploadResult<StsUploadTicket>
}
