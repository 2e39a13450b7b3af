/*
 * Turns transfer snapshots into public TransferTask objects and hands them to a listener, but only
 * for download-file snapshots. Other snapshot types are dropped and the listener is not called.
 * The internal type and state map onto the public enums, and progress becomes a clamped
 * percentage. Media URLs are built from the main and thumbnail keys with different URL scenes.
 */
package com.talrorel.core.impl.transfer

import app.common.media.buildMediaUrl
import app.sdk.core.api.transfer.model.TransferTask
import app.transfer.upload.TransferSnapshot
import app.sdk.core.impl.transfer.TransferState
import com.talrorel.core.common.transfer.model.LDTransferTaskStatus
import com.talrorel.core.impl.media.LDMediaUrlScene

/**
 * 将下载任务快照转换为对外的传输任务并回调给监听器。
 */
internal class TaskObserver(
    private val listener: (TransferTask) -> Unit,
) : (TransferSnapshot) -> Unit {
    override fun invoke(snapshot: TransferSnapshot) {
        // takeIf yields null for any non-download snapshot, so the safe calls skip both the
        // mapping and the listener; otherwise also passes the built task to listener.
        snapshot.takeIf { it.type == LDTransferTaskType.DownloadFile }?.let {
            // Progress is scaled, truncated and then clamped: 0.456 gives 45, 1.2 gives 100 and a
            // negative value gives 0.
            TransferTask(
                taskId = it.taskId,
                type = when (it.type) {
                    LDTransferTaskType.SendFile, LDTransferTaskType.SendMedia,
                    LDTransferTaskType.UploadImage,
                    LDTransferTaskType.UploadVideo -> com.talrorel.core.common.transfer.model.LDTransferTaskType.DOWNLOAD_FILE

                    LDTransferTaskType.DownloadFile -> com.talrorel.core.common.transfer.model.LDTransferTaskType.DOWNLOAD_FILE
                },
                status = when (it.state) {
                    // Several internal states fold into one public status; plain waiting and
                    // waiting for a retry both report as QUEUED.
                    TransferState.WAITING_FOR_UPLOAD,
                    TransferState.RETRY_WAITING,
                    TransferState.DOWNLOAD_WAITING -> LDTransferTaskStatus.QUEUED

                    TransferState.PREPARING_UPLOAD,
                    TransferState.PREPARING_DOWNLOAD -> LDTransferTaskStatus.PREPARING

                    TransferState.COMPRESSING_IMAGE -> LDTransferTaskStatus.COMPRESSING
                    TransferState.COMPRESSING_VIDEO,
                    TransferState.REQUESTING_UPLOAD -> LDTransferTaskStatus.UPLOADING

                    TransferState.DOWNLOADING -> LDTransferTaskStatus.DOWNLOADING
                    // SENDING_MESSAGE already reports as SUCCESS, together with the two success
                    // states.
                    TransferState.UPLOAD_SUCCESS,
                    TransferState.SENDING_MESSAGE,
                    TransferState.DOWNLOAD_SUCCESS -> LDTransferTaskStatus.SUCCESS

                    // Each phase (upload, message and download) has its own failed and canceled
                    // state, and these collapse into one FAILED or one CANCELLED status.
                    TransferState.UPLOAD_FAILED,
                    TransferState.MESSAGE_FAILED,
                    TransferState.DOWNLOAD_FAILED -> LDTransferTaskStatus.FAILED

                    TransferState.UPLOAD_CANCELED,
                    TransferState.MESSAGE_CANCELED,
                    TransferState.DOWNLOAD_CANCELED -> LDTransferTaskStatus.CANCELLED
                },
                progressPercent = (it.progress * 100f).toInt().coerceIn(0, 100),
                title = it.title,
                path = it.path,
                localPath = it.localPath,
                url = it.url,
                mainUrl = buildMediaUrl(it.mainKey, it.type, it.mimeType, LDMediaUrlScene.Main),
                thumbUrl = buildMediaUrl(it.thumbKey, it.type, it.mimeType, LDMediaUrlScene.Preview),
                mimeType = it.mimeType,
                statusCode = it.statusCode,
                errorCode = it.errorCode,
                startedAt = it.startedAt,
                finishedAt = it.finishedAt,
                resumable = it.resumable,
                failure = it.failure,
            )
        }?.also(listener)
    }
}
