/*
 * Builds a TransferRecord from an upload ticket, derived media URLs and an upload plan, and
 * estimates how many bytes a file will take.
 */
package app.transfer.model

import app.media.MediaUrlResolver
import app.transfer.upload.TransferRecord
import app.transfer.upload.UploadPlan
import app.transfer.upload.UploadTicketSource
import java.io.File

object UploadRecordFactory {
    fun buildTransferRecord(
        ticket: UploadTicketSource,
        derivedMediaUrls: DerivedMediaUrls,
        plan: UploadPlan,
        sizeBytes: Long
    ): TransferRecord {
        val relativePath = MediaUrlResolver.toRelativePath(ticket.objectUrl)
        // The thumbnail falls back from thumbUrl to coverUrl to the object's own relative path, so
        // a record with no derived URLs uses the object itself.
        val thumbnailSource = derivedMediaUrls.thumbUrl ?: derivedMediaUrls.coverUrl ?: relativePath
        // The display name comes from the ticket and falls back to the plan's primary file name;
        // session id and creation time come from the plan.
        return TransferRecord(
            relativePath = relativePath,
            storageKey = ticket.bucket,
            objectKey = ticket.objectKey,
            thumbnailRelativePath = MediaUrlResolver.toRelativePath(thumbnailSource),
            domain = ticket.endpoint,
            region = ticket.region,
            providerType = ticket.providerType,
            displayName = ticket.fileName ?: plan.primary.fileName,
            sizeBytes = sizeBytes,
            sessionId = plan.sessionId,
            createdAt = plan.createdAt
        )
    }

    fun estimateSize(file: File, isEncrypted: Boolean): Long {
        // File.length reports 0 for a missing file, and any negative value is clamped to 0.
        val baseSize: Long = file.length().coerceAtLeast(0L)
        // For an encrypted upload, 10 bytes are added, so 1000 becomes 1010.
        return if (isEncrypted) baseSize + 10L else baseSize
    }
}
