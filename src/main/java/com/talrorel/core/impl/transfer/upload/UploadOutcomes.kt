/*
 * Turns a gateway provider result into an upload task's ticket source, taking the MIME type and
 * size from the result when present and else from the task, while the task's own file name wins
 * over the result's; region is always left null.
 */
package com.talrorel.core.impl.transfer.upload

import app.transfer.model.CoroutineUtils
import app.transfer.model.LDUploadProviderResult
import app.transfer.upload.UploadTask
import app.transfer.upload.UploadTicketSource
import com.talrorel.core.impl.transfer.LDTransferTaskType

/** The gateway's outcome for [task], stored as this provider result says. */
internal fun LDUploadProviderResult.toTicketSource(task: UploadTask): UploadTicketSource = UploadTicketSource(
    url = fullUrl,
    contentType = mimeType ?: task.mimeType,
    size = sizeBytes ?: task.file.length(),
    providerType = providerType,
    bucket = bucket,
    endpoint = baseUrl,
    region = null,
    fileName = task.fileName ?: fileName,
    objectKey = objectKey,
)

/**
 * Chooses the upload file type from the transfer task type and MIME type, as CoroutineUtils
 * decides.
 */
internal fun resolveFileType(type: LDTransferTaskType, mimeType: String?): LDUploadFileType =
    CoroutineUtils.resolveFileType(type, mimeType)
