/*
 * Holds download helpers that run a download on the IO pool, decrypt a finished file in place,
 * pick a media kind from a MIME type and name, and read a file name from a Content-Disposition
 * header.
 */
package app.transfer.download

import app.sdk.core.impl.transfer.DownloadRequest
import app.sdk.core.impl.transfer.DownloadedFile
import app.transfer.crypto.FileCrypto
import com.talrorel.core.impl.transfer.download.DownloadOperation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import app.transfer.crypto.FileTransformResult
import com.talrorel.core.common.transfer.crypto.LDTransferCryptoStatus
import okhttp3.OkHttpClient
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

object DownloadUtils {
    val httpClient: OkHttpClient = OkHttpClient()

    /**
     * Fetches [request] into a managed download file (decrypted in place when it is in the encrypted format) on the
     * IO pool. Progress is the fraction of the announced length (0 while the length is unknown), with the bytes so far and
     * that length; a cancelled caller stops the copy at the next chunk, and the partial file is removed.
     */
    suspend fun download(taskId: String, request: DownloadRequest, onProgress: (Float, Long, Long) -> Unit): DownloadedFile {
        // The caller's Job is read before switching to the IO dispatcher, so the progress callback
        // checks the caller's cancellation; ensureActive throws CancellationException once that
        // job is cancelled.
        val job = currentCoroutineContext()[Job]
        return withContext(Dispatchers.IO) {
            DownloadOperation(taskId, request) { downloaded, total ->
                job?.ensureActive()
                // For example, 512 of 2048 bytes gives 0.25, a total of 0 or -1 gives 0, and
                // coerceIn caps the fraction at 1 if more bytes arrive than announced.
                onProgress(if (total > 0L) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f, downloaded, total)
            }.run()
        }
    }

    // Decrypts an encrypted download in place; a failed attempt removes the temporary file and rethrows.
    fun decryptFile(file: File) {
        // If the probe throws, the file is treated as not encrypted and left as it is.
        runCatching { FileCrypto.probeFile(file).isEncrypted }
            .getOrDefault(false)
            .takeIf { it }?.let {
                // The temporary file sits in the same directory as the download, named after it
                // with a ".decrypted.tmp" suffix.
                val decryptedTemp: File = File(file.parentFile, "${file.name}.decrypted.tmp")
                runCatching {
                    val result: FileTransformResult =
                        FileCrypto.transformFile(output = decryptedTemp, input = file).getOrThrow()
                    // Any status other than DECRYPTED discards the temporary file, keeps the
                    // original and returns normally.
                    if (result.status != LDTransferCryptoStatus.DECRYPTED) {
                        decryptedTemp.delete()
                        return@runCatching
                    }
                    // A failed delete throws here, so the onFailure step below removes the
                    // temporary file before the exception is rethrown.
                    if (!file.delete()) {
                        throw IllegalStateException("delete encrypted download file failed")
                    }
                    // If the rename fails, the contents are copied over the original path and the
                    // temporary file is then deleted.
                    if (!decryptedTemp.renameTo(file)) {
                        decryptedTemp.copyTo(file, overwrite = true)
                        decryptedTemp.delete()
                    }
                }.onFailure {
                    decryptedTemp.delete()
                }.getOrThrow()
            }
    }

    fun mediaKindOf(mimeType: String?, name: String): String {
        val normalizedMimeType: String = mimeType.orEmpty().lowercase(Locale.US)
        return when {
            // The apk check runs first and ignores case, so "App.APK" counts as "apk" whatever its
            // MIME type; a name without a dot is compared whole.
            name.lowercase(Locale.US)
                .substringAfterLast(".") == "apk" || normalizedMimeType == "application/vnd.android.package-archive" -> "apk"

            normalizedMimeType.startsWith("image/") -> "image"
            normalizedMimeType.startsWith("video/") -> "video"
            else -> "file"
        }
    }

    @Throws(UnsupportedEncodingException::class)
    fun parseContentDispositionName(headerValue: String?): String? {
        val normalizedValue: String = headerValue.orEmpty()
        when {
            // A null or blank header falls through to the final null.
            normalizedValue.isBlank() -> null
            else -> {
                // The extended form wins and is URL-decoded, so filename*=UTF-8''a%20b.txt gives
                // "a b.txt"; the decoder also turns "+" into a space.
                Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE)
                    .find(normalizedValue)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { return URLDecoder.decode(it, "UTF-8") }

                // Otherwise the plain form is read without quotes and trimmed, so attachment;
                // filename="report.pdf" gives "report.pdf".
                Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
                    .find(normalizedValue)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    ?.let { return it }
            }
        }
        return null
    }
}
