package app.transfer.upload

import app.chat.failure.LDFailure
import app.sdk.im.core.transfer.TransferState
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
) {
    val size: Long? get() = totalBytes
    val thumbUrl: String? get() = thumbnailUrl
}
