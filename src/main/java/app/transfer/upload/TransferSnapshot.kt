package app.transfer.upload

import app.chat.failure.LDFailure
import app.sdk.core.impl.transfer.TransferState
import com.talrorel.core.impl.transfer.LDTransferTaskType
import com.talrorel.core.impl.transfer.upload.LDUploadProviderType

/** One state of a transfer task as LDTransferManager publishes it; progress is 0..1. */
data class TransferSnapshot(
    val taskId: String,
    val taskType: LDTransferTaskType,
    val state: TransferState,
    val progress: Float = 0f,
    val conversationId: String? = null,
    val messageId: String? = null,
    val localPath: String? = null,
    val remoteUrl: String? = null,
    val fileName: String? = null,
    val totalBytes: Long? = null,
    val transferredBytes: Long? = null,
    val providerType: LDUploadProviderType? = null,
    val objectKey: String? = null,
    val compressed: Boolean? = null,
    val thumbnailPath: String? = null,
    val thumbnailUrl: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val failure: LDFailure? = null,
    val mimeType: String? = null,
    val thumbKey: String? = null,
    /** When the task's first snapshot and its terminal snapshot were seen (stamped by ObserverRegistry for observers). */
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
) {
    val size: Long? get() = totalBytes
    val thumbUrl: String? get() = thumbnailUrl

    // The readers' names (TaskObserver, LDDownloadStartHandler, the send manager's persistence).
    val id: String get() = taskId
    val type: LDTransferTaskType get() = taskType
    val title: String? get() = fileName
    val path: String? get() = localPath
    val url: String? get() = remoteUrl
    val mainKey: String? get() = objectKey
    val downloaded: Long get() = transferredBytes ?: 0L
    val total: Long get() = totalBytes ?: 0L
    val sizeBytes: Long? get() = totalBytes
    /** What the downloaded-file index keeps beside the path: the file's name. */
    val extra: String? get() = fileName
    val errorCode: Int? get() = failure?.resolvedCode

    /** The message row's transfer stage: 1 preparing, 2 paused, 3 transferring, 4 ended; null while queued. */
    val stage: Int?
        get() = when (state) {
            TransferState.PREPARING_UPLOAD, TransferState.PREPARING_DOWNLOAD,
            TransferState.COMPRESSING_IMAGE, TransferState.COMPRESSING_VIDEO -> 1
            TransferState.RETRY_WAITING -> 2
            TransferState.REQUESTING_UPLOAD, TransferState.DOWNLOADING -> 3
            TransferState.WAITING_FOR_UPLOAD, TransferState.DOWNLOAD_WAITING -> null
            else -> 4
        }
    val statusCode: Int? get() = stage

    /** Downloads always start from the first byte (no range requests). */
    val resumable: Boolean get() = false
}
