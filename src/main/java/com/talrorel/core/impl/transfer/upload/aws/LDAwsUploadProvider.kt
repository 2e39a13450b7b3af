package com.talrorel.core.impl.transfer.upload.aws

import app.transfer.model.StsUploadTicket
import app.transfer.model.UploadRequest
import app.transfer.model.UploadResult

/** Puts one file into an S3-compatible store with an STS upload ticket. */
object LDAwsUploadProvider {
    suspend fun upload(
        ticket: StsUploadTicket,
        request: UploadRequest,
        onProgress: (Long, Long) -> Unit,
    ): UploadResult = uploadWithTicket(ticket, request, onProgress)
}
