package app.sdk.im.core.transfer

/**
 * The one vocabulary of transfer states: LDTransferManager publishes them (under its per-job names, see
 * sdk.chat.core.impl.transfer) and the send manager reads them. Send jobs go Queued, Preparing, Uploading,
 * then Succeeded, Failed or Cancelled; downloads go Queued, Transferring, then Completed, Error or Aborted.
 */
sealed class TransferState {
    object Queued : TransferState()
    object Waiting : TransferState()
    object Started : TransferState()
    object Preparing : TransferState()
    object Paused : TransferState()
    object Uploading : TransferState()
    object Transferring : TransferState()
    object Succeeded : TransferState()
    object Completed : TransferState()
    object Failed : TransferState()
    object Error : TransferState()
    object Cancelled : TransferState()
    object Aborted : TransferState()
}
