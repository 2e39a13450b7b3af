package app.sdk.im.core.transfer

import android.net.Uri
import app.transfer.upload.TransferSnapshot
import com.talrorel.core.impl.storage.LDManagedFileScope
import java.util.concurrent.Executor

/** A file attachment to upload for a message; `original` asks for the encrypted original upload. */
data class TransferRequest(
    val conversationId: String,
    val messageId: String,
    val uri: Uri,
    val mimeType: String?,
    val fileName: String?,
    val original: Boolean,
) {
    val keepOriginal: Boolean get() = original
}

/** An image or video to upload for a message, copied into managed files of [scope]. */
data class MediaTransferRequest(
    val conversationId: String,
    val messageId: String,
    val uri: Uri,
    val mimeType: String?,
    val fileName: String?,
    val original: Boolean,
    val scope: LDManagedFileScope = LDManagedFileScope.Cache,
) {
    val keepOriginal: Boolean get() = original
}

/** How a transfer's observer is called: at most every [intervalMs] (terminal snapshots always), on [executor] if set. */
data class TransferRetryPolicy(
    val intervalMs: Long,
    val onProgress: (TransferSnapshot) -> Unit,
    val executor: Executor? = null,
) {
    val listener: (TransferSnapshot) -> Unit get() = onProgress
}
