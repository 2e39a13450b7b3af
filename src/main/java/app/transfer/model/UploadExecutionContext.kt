/*
 * Pairs an upload ticket with a file type; UploadGateway.prepareUpload returns it and
 * executeUpload takes it.
 */
package app.transfer.model

import com.talrorel.core.impl.transfer.upload.LDUploadFileType

data class UploadExecutionContext(
    val ticket: StsUploadTicket,
    val fileType: LDUploadFileType
) {
    override fun toString(): String =
        "LDUploadExecutionContext(ticket=$ticket, fileType=$fileType)"
}
