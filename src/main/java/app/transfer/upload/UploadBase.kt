package app.transfer.upload

import com.talrorel.core.impl.transfer.LDTransferTaskType
import java.io.File

/** One upload from a task: its file, what it holds and its name; the outcome describes the stored object. */
interface UploadBase {
    suspend fun upload(
        taskKey: String,
        type: LDTransferTaskType,
        task: UploadTask,
        progress: (transferredBytes: Long, totalBytes: Long) -> Unit,
    ): UploadTicketSource
}

/** A file to upload for a task, encrypted first when [encrypted]. `skipServerExists` is carried for callers; the SDK always uploads. */
data class UploadTask(
    val file: File,
    val mimeType: String?,
    val fileName: String?,
    val skipServerExists: Boolean = false,
    val encrypted: Boolean = false,
)
