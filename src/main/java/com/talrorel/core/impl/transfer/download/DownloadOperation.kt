/*
 * Downloads one resource over HTTP into a newly created managed file and reports progress as bytes
 * arrive. The response must be successful and have a body. Headers and the URL set the file's
 * display name, extension and media kind before the file is created. The written file then goes
 * through DownloadUtils.decryptFile. Any failure deletes the partial file, is logged and is
 * rethrown.
 */
package com.talrorel.core.impl.transfer.download

import app.log.Logger
import storage.prefs.FileStorage
import app.sdk.core.impl.transfer.DownloadRequest
import app.sdk.core.impl.transfer.DownloadedFile
import app.transfer.download.DownloadUtils
import app.transfer.model.CoroutineUtils
import base.android.app.AppContext
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.impl.storage.LDManagedFileCategory
import java.io.File
import java.io.FileOutputStream

internal class DownloadOperation(
    private val taskId: String,
    private val request: DownloadRequest,
    private val onProgress: (Long, Long) -> Unit,
) {
    suspend fun run(): DownloadedFile {
        val context = AppContext.application()
        // Stays null until the file is created, so a failure before that point has nothing to
        // delete.
        var target: File? = null
        return try {
            Logger.info("DownloadGateway", CoroutineUtils.formatLog("TRANSFER_DOWNLOAD", "send", "taskId" to taskId, "url" to request.resourcePath))
            val httpRequest = okhttp3.Request.Builder().url(request.resourcePath).build()
            DownloadUtils.httpClient.newCall(httpRequest).execute().use { httpResponse ->
                if (!httpResponse.isSuccessful) {
                    throw CoroutineUtils.sdkException(LDSdkError.DOWNLOAD_HTTP_FAILED, "DownloadGateway", "httpCode=${httpResponse.code}")
                }
                val body = httpResponse.body
                    ?: throw CoroutineUtils.sdkException(LDSdkError.DOWNLOAD_BODY_NULL, "DownloadGateway", "body is null")
                // contentLength is -1 when the length is unknown, and clamping turns that into a
                // total of 0 for onProgress.
                val total = body.contentLength().coerceAtLeast(0L)
                val contentType = body.contentType()?.toString()
                val contentDisposition = httpResponse.header("Content-Disposition")
                val remoteFileName = DownloadUtils.parseContentDispositionName(contentDisposition)
                // 响应头未给出扩展名时，从 URL 中推断
                val extension = remoteFileName?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() }
                    ?: request.resourcePath.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "")
                        .takeIf { it.isNotBlank() && it.length <= 10 }
                // The extension comes from the header file name first, otherwise from the URL. For
                // example, /files/report.pdf?v=2#top loses its query and fragment and yields pdf.
                // A last segment with no dot, or a suffix longer than 10 characters, yields null.
                val inferredType = DownloadUtils.mediaKindOf(contentType, extension.orEmpty())
                val file = FileStorage.createFile(
                    context = context,
                    category = LDManagedFileCategory.Downloaded,
                    requestedName = null,
                    displayName = remoteFileName,
                    extension = extension,
                    mediaKind = inferredType,
                )
                // Set before writing so the catch block can remove a partly written file.
                target = file
                body.byteStream().use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(8192)
                        var downloaded = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Called after each chunk of up to 8192 bytes with the running total,
                            // e.g. 8192 then 16384.
                            onProgress(downloaded, total)
                        }
                        output.flush()
                    }
                }
                // Decryption runs only after the full body is written and the stream closed.
                DownloadUtils.decryptFile(file)
                Logger.info("DownloadGateway", CoroutineUtils.formatLog("TRANSFER_DOWNLOAD", "success", "taskId" to taskId, "file" to file.name))
                DownloadedFile(file = file, contentType = contentType)
            }
        } catch (error: Throwable) {
            // Removes the file whether the copy or the decryption failed.
            target?.delete()
            Logger.warn("DownloadGateway", CoroutineUtils.formatLog("TRANSFER_DOWNLOAD", "failure", "taskId" to taskId, "message" to CoroutineUtils.errorMessage(error)), error)
            throw error
        }
    }
}
