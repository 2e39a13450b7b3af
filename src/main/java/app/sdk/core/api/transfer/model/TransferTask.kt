package app.sdk.core.api.transfer.model

import app.chat.failure.LDFailure
import com.talrorel.core.common.transfer.model.LDTransferTaskStatus
import com.talrorel.core.common.transfer.model.LDTransferTaskType

/** The public view of a transfer task; progressPercent is 0..100, the URLs are resolved against the media domain. */
data class TransferTask(
    val taskId: String,
    val type: LDTransferTaskType,
    val status: LDTransferTaskStatus,
    val progressPercent: Int,
    val title: String?,
    val path: String?,
    val localPath: String?,
    val url: String?,
    val mainUrl: String?,
    val thumbUrl: String?,
    val mimeType: String?,
    val statusCode: Int?,
    val errorCode: Int?,
    val startedAt: Long?,
    val finishedAt: Long?,
    val resumable: Boolean,
    val failure: LDFailure?,
)
