package app.helper.ext

import app.sdk.im.core.transfer.TransferState
import app.transfer.upload.TransferSnapshot
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import kotlinx.coroutines.CancellationException

/** Passes a succeeded transfer; a cancelled one throws CancellationException, a failed one its failure. */
fun TransferSnapshot.requireSuccess() {
    when (state) {
        TransferState.Succeeded, TransferState.Completed -> Unit
        TransferState.Cancelled, TransferState.Aborted -> throw CancellationException("transfer $taskId cancelled")
        else -> throw failure?.toException() ?: LDSdkException(LDSdkError.TRANSFER_FAILED, "transfer $taskId ended in ${state.javaClass.simpleName}")
    }
}
