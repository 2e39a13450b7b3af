/*
 * Adapts the upload service to the upload gateway interface through one lazily created service
 * instance that all three calls share. prepareUpload only delegates preparation. executeUpload
 * uploads a context that was already prepared, then wraps the result as a ticket source together
 * with a task rebuilt from the request. upload goes the other way: it builds a request from a
 * task, uploads it in one step and throws if the upload fails.
 */
package com.talrorel.core.impl.transfer.upload

import app.transfer.model.UploadExecutionContext
import app.transfer.model.UploadRequest
import app.transfer.upload.UploadGateway
import app.transfer.upload.UploadTask
import app.transfer.upload.UploadTicketSource
import com.talrorel.core.impl.transfer.LDTransferTaskType

/**
 * 核心层默认上传网关。
 *
 * 把上传服务的逻辑桥接到上传网关接口。
 */
internal object LDDefaultUploadGateway : UploadGateway {

    /**
     * Built on first use and then reused by every gateway call.
     */
    val uploadService: LDUploadService by lazy { LDUploadService() }

    override suspend fun prepareUpload(request: UploadRequest): UploadExecutionContext {
        return uploadService.preparationService.prepareUpload(request)
    }

    override suspend fun executeUpload(
        context: UploadExecutionContext,
        request: UploadRequest,
        progress: (Long, Long) -> Unit,
    ): UploadTicketSource {
        // The rebuilt task takes the original file name when there is one and otherwise the file's
        // own name, so a null name with file "a.jpg" gives "a.jpg"; skipServerExists is always
        // false on this path.
        return uploadService.uploadPrepared(context, request, progress)
            .toTicketSource(
                task = UploadTask(
                    file = request.file,
                    mimeType = request.mimeType,
                    fileName = request.originalFileName ?: request.file.name,
                    skipServerExists = false,
                    encrypted = request.encrypted,
                )
            )
    }

    override suspend fun upload(
        taskKey: String,
        type: LDTransferTaskType,
        task: UploadTask,
        progress: (transferredBytes: Long, totalBytes: Long) -> Unit,
    ): UploadTicketSource {
        // A blank file extension becomes a null fallback, so "photo" gives null and "photo.png"
        // gives "png"; getOrThrow rethrows any upload failure to the caller instead of returning
        // it.
        return uploadService.upload(
            request = UploadRequest(
                file = task.file,
                fileType = resolveFileType(type, task.mimeType),
                mimeType = task.mimeType,
                originalFileName = task.fileName,
                fallbackExtension = task.file.extension.ifBlank { null },
                encrypted = task.encrypted,
            ),
            onProgress = progress,
        ).getOrThrow().toTicketSource(task = task)
    }
}
