package com.talrorel.core.impl.transfer

import app.transfer.model.DerivedMediaUrls
import app.transfer.model.UploadRecordFactory
import app.transfer.upload.TransferRecord
import app.transfer.upload.UploadBase
import app.transfer.upload.UploadPlan
import app.transfer.upload.UploadTask

/**
 * Uploads a plan's primary file (a file attachment: nothing derived), encrypted when the plan keeps the
 * original, and reports progress as a fraction 0..1.
 */
suspend fun UploadBase.upload(
    key: String,
    type: LDTransferTaskType,
    plan: UploadPlan,
    onProgress: (Float) -> Unit,
): TransferRecord {
    val primary = plan.primary
    val task = UploadTask(primary.file, primary.contentType, primary.fileName, encrypted = plan.keepOriginal)
    val uploaded = upload(key, type, task) { sent: Long, total: Long ->
        if (total > 0L) onProgress((sent.toFloat() / total).coerceIn(0f, 1f))
    }
    return UploadRecordFactory.buildTransferRecord(uploaded, DerivedMediaUrls(), plan, uploaded.size ?: primary.file.length())
}
