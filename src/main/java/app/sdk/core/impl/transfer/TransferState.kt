package app.sdk.core.impl.transfer

/**
 * The one vocabulary of transfer states. LDTransferManager publishes them (under its per-job names, see
 * sdk.chat.core.impl.transfer), TaskObserver maps them to the public task status, and the send manager and the
 * download handler read them under the names of their companion and of [PendingState] and its neighbours.
 * Send jobs go WAITING_FOR_UPLOAD, PREPARING_UPLOAD, REQUESTING_UPLOAD, then UPLOAD_SUCCESS, UPLOAD_FAILED or
 * UPLOAD_CANCELED; downloads go DOWNLOAD_WAITING, DOWNLOADING, then DOWNLOAD_SUCCESS, DOWNLOAD_FAILED or DOWNLOAD_CANCELED.
 */
sealed class TransferState {
    object WAITING_FOR_UPLOAD : TransferState()
    object RETRY_WAITING : TransferState()
    object DOWNLOAD_WAITING : TransferState()
    object PREPARING_UPLOAD : TransferState()
    object PREPARING_DOWNLOAD : TransferState()
    object COMPRESSING_IMAGE : TransferState()
    object COMPRESSING_VIDEO : TransferState()
    object REQUESTING_UPLOAD : TransferState()
    object DOWNLOADING : TransferState()
    object UPLOAD_SUCCESS : TransferState()
    object SENDING_MESSAGE : TransferState()
    object DOWNLOAD_SUCCESS : TransferState()
    object UPLOAD_FAILED : TransferState()
    object MESSAGE_FAILED : TransferState()
    object DOWNLOAD_FAILED : TransferState()
    object UPLOAD_CANCELED : TransferState()
    object MESSAGE_CANCELED : TransferState()
    object DOWNLOAD_CANCELED : TransferState()

    /** The send manager's names, in upload/download pairs (getters: the objects above are created after this class). */
    companion object {
        val Queued: TransferState get() = WAITING_FOR_UPLOAD
        val Waiting: TransferState get() = DOWNLOAD_WAITING
        val Preparing: TransferState get() = PREPARING_UPLOAD
        val Started: TransferState get() = PREPARING_DOWNLOAD
        val Paused: TransferState get() = RETRY_WAITING
        val Uploading: TransferState get() = REQUESTING_UPLOAD
        val Transferring: TransferState get() = DOWNLOADING
        val Succeeded: TransferState get() = UPLOAD_SUCCESS
        val Completed: TransferState get() = DOWNLOAD_SUCCESS
        val Failed: TransferState get() = UPLOAD_FAILED
        val Error: TransferState get() = DOWNLOAD_FAILED
        val Cancelled: TransferState get() = UPLOAD_CANCELED
        val Aborted: TransferState get() = DOWNLOAD_CANCELED
    }
}

// The download handler's names.
val PendingState: TransferState get() = TransferState.DOWNLOAD_WAITING
val RunningState: TransferState get() = TransferState.DOWNLOADING
val CompletedState: TransferState get() = TransferState.DOWNLOAD_SUCCESS
val FailedState: TransferState get() = TransferState.DOWNLOAD_FAILED
val CancelledState: TransferState get() = TransferState.DOWNLOAD_CANCELED
