package sdk.chat.core.impl.transfer

import app.sdk.im.core.transfer.MediaTransferRequest
import app.sdk.im.core.transfer.TransferRequest
import app.sdk.core.impl.transfer.TransferState

/** LDTransferManager's names for the requests it runs (one type each, shared with the send manager). */
typealias SendFileRequest = TransferRequest
typealias SendMediaRequest = MediaTransferRequest
typealias DownloadRequest = app.sdk.core.impl.transfer.DownloadRequest

/** A submitted transfer: its task id and the id of the observer registered for the caller (`id`). */
data class SendFileHandle(val taskId: String, val observerId: String) {
    val id: String get() = observerId
}

// LDTransferManager's per-job state names, all in the one TransferState vocabulary.
val SendFileQueued: TransferState = TransferState.Queued
val SendFilePreparing: TransferState = TransferState.Preparing
val SendFileUploading: TransferState = TransferState.Uploading
val SendFileSucceeded: TransferState = TransferState.Succeeded
val SendFileFailed: TransferState = TransferState.Failed
val SendFileCancelled: TransferState = TransferState.Cancelled
val SendMediaQueued: TransferState = TransferState.Queued
val SendMediaPreparing: TransferState = TransferState.Preparing
val SendMediaUploading: TransferState = TransferState.Uploading
val SendMediaSucceeded: TransferState = TransferState.Succeeded
val SendMediaFailed: TransferState = TransferState.Failed
val SendMediaCancelled: TransferState = TransferState.Cancelled
val DownloadQueued: TransferState = TransferState.DOWNLOAD_WAITING
val DownloadRunning: TransferState = TransferState.DOWNLOADING
val DownloadSucceeded: TransferState = TransferState.DOWNLOAD_SUCCESS
val DownloadFailed: TransferState = TransferState.DOWNLOAD_FAILED
val DownloadCancelled: TransferState = TransferState.DOWNLOAD_CANCELED
