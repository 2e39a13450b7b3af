/*
 * Copies the media behind a URI into a managed file, then finishes it by MIME type: images get
 * their EXIF rotation applied (GIFs excepted), while videos and other types are returned as the
 * plain copy. process emits MediaEvent.Started and then one Done or Failed, sent from a child
 * coroutine. processForUpload collects that flow until a terminal event and turns Failed into a
 * thrown error. The copy's name and extension come from fallback chains over the caller's name,
 * the file path, content-resolver metadata and the URI path.
 */
package com.talrorel.core.impl.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import app.media.ImageCompressOptions
import app.media.MediaEvent
import app.media.MediaInput
import app.media.MediaResult
import app.media.ProcessOptions
import storage.prefs.FileStorage
import app.transfer.model.CoroutineUtils
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.impl.storage.LDManagedFileCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * SDK 内部的统一媒体处理入口。
 *
 * 适用场景：
 * 1. 各类上传（头像、反馈图片等）前统一处理媒体文件。
 *
 * 使用方式：
 * - 只需要处理结果：[processForUpload(...)]
 * - 需要感知进度/过程：[process(...)] （返回 [Flow]<[MediaEvent]>）
 *
 * 产物：
 * - 统一产出 [MediaResult]，其中 [MediaResult.file] 为最终文件（图片/GIF/视频）。
 * - 上传文件名：无论图片/视频/其他，均保留用户原始文件名；用户未传 [MediaInput.name] 时，从 URI 解析。
 * - 图片行为：按 EXIF 方向信息旋转校正（GIF 除外），不进行压缩。
 * - 视频行为：跳过实际转码，仅搜集基本信息并返回原文件。
 * - 非媒体类型行为：按原样透传，不进行压缩。
 */
internal object LDMediaProcessor {

    /**
     * Waits for the first terminal event of process. Any Progress event reaching this collector is
     * passed to onProgress clamped to 0..100, so 120f is reported as 100f. Failed rethrows the
     * original Throwable unchanged.
     */
    internal suspend fun processForUpload(
        context: Context,
        input: MediaInput,
        options: ProcessOptions = ProcessOptions(),
        onProgress: (Float) -> Unit = {}
    ): MediaResult {
        // first stops collecting and cancels the channelFlow as soon as the predicate matches; if
        // the flow closed without a matching event, first would throw NoSuchElementException
        // instead.
        val result = process(context, input, options)
            .first { event ->
                if (event is MediaEvent.Progress) onProgress(event.percent.coerceIn(0f, 100f))
                // A Progress or Started event yields false here, so collection continues past it.
                event is MediaEvent.Done || event is MediaEvent.Failed
            }
        return when (result) {
            is MediaEvent.Done -> result.result
            is MediaEvent.Failed -> throw result.error
            else -> throw CoroutineUtils.sdkException(
                sdkError = LDSdkError.MEDIA_STATE_UNEXPECTED,
                module = "MediaProcessor"
            )
        }
    }

    /**
     * channelFlow is used so events can be sent from the coroutine launched inside it, not only
     * from the builder block itself.
     */
    fun process(context: Context, input: MediaInput, options: ProcessOptions): Flow<MediaEvent> =
        channelFlow {
            send(MediaEvent.Started)

            // The flow stays open until close() runs at the end of this child or the collector
            // cancels it.
            launch {
                try {
                    // All blocking work runs on Dispatchers.IO: name lookup, resolver queries and
                    // the byte copy.
                    val originalFile = withContext(Dispatchers.IO) {
                        val safeName = input.name
                            ?.trim()
                            ?.takeIf { it.isNotBlank() }
                            ?: run {
                                if (!input.uri.scheme.equals("file", ignoreCase = true)) {
                                    null
                                } else {
                                    input.uri.path
                                        ?.let(::File)
                                        ?.name
                                        ?.takeIf { it.isNotBlank() }
                                }
                            }
                            ?: runCatching {
                                // Errors from the query are swallowed by runCatching, and a null
                                // cursor also yields null, so the chain moves on to the URI path.
                                context.contentResolver.query(
                                    input.uri,
                                    arrayOf(OpenableColumns.DISPLAY_NAME),
                                    null,
                                    null,
                                    null
                                )?.use { cursor ->
                                    if (!cursor.moveToFirst()) return@runCatching null
                                    // getColumnIndex returns -1 when the provider lacks the
                                    // column, which is treated as no name.
                                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                    if (index < 0) null else cursor.getString(index)?.trim()?.takeIf { it.isNotBlank() }
                                }
                            }.getOrNull()
                            ?: input.uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }

                        // The extension is the text after the last '.' of safeName, so
                        // "IMG_1.HEIC" gives "HEIC" and "photo" gives "" and falls through. Later
                        // fallbacks map the caller's MIME type or the resolver's type, and the
                        // last one tries the URI's last segment.
                        val extension = safeName
                            ?.substringAfterLast('.', missingDelimiterValue = "")
                            ?.takeIf { it.isNotBlank() }
                            ?: run {
                                if (!input.uri.scheme.equals("file", ignoreCase = true)) null
                                else input.uri.path?.let(::File)?.extension?.takeIf { it.isNotBlank() }
                            }
                            ?: input.mimeType?.takeIf { it.isNotBlank() }?.let {
                                MimeTypeMap.getSingleton().getExtensionFromMimeType(it)
                            }
                            ?: context.contentResolver.getType(input.uri)
                                ?.takeIf { it.isNotBlank() }
                                ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
                            ?: input.uri.lastPathSegment?.substringAfterLast('.', missingDelimiterValue = "")?.takeIf { it.isNotBlank() }

                        // baseName and ext may both be null when every fallback failed.
                        val outputFile = FileStorage.createFile(
                            context = context,
                            category = LDManagedFileCategory.UploadOriginal,
                            scope = options.originalFileScope,
                            baseName = safeName,
                            ext = extension
                        )
                        // A null stream from the resolver becomes an SDK error carrying the URI,
                        // which the catch below reports as Failed.
                        val inputStream = context.contentResolver.openInputStream(input.uri)
                            ?: throw CoroutineUtils.sdkException(
                                sdkError = LDSdkError.IO_OPEN_INPUT_STREAM_FAILED,
                                module = "MediaProcessor",
                                message = "uri=${input.uri}"
                            )
                        // Both streams are closed by use even if copyTo throws midway.
                        inputStream.use { ins ->
                            outputFile.outputStream().use { outs ->
                                ins.copyTo(outs)
                                outs.flush()
                            }
                        }
                        outputFile
                    }

                    // The size is read from the copy on disk, so it reflects the bytes actually
                    // copied.
                    val originalSizeBytes = originalFile.length()
                    // The MIME type is resolved again here, with the copied file's extension as a
                    // late fallback.
                    val mimeType = resolveMimeType(context, input.uri, input.mimeType, originalFile)

                    // Only the prefix of the MIME type picks the branch, so "image/svg+xml" also
                    // takes the image path.
                    when (detectMediaType(mimeType)) {
                        LDMediaType.Image -> {
                            val result = processImage(
                                context = context,
                                input = input,
                                file = originalFile,
                                mimeType = mimeType,
                                originalSizeBytes = originalSizeBytes,
                                options = options
                            )
                            send(MediaEvent.Done(result))
                        }

                        // Video is returned as copied: output size equals original size and
                        // compressed is false.
                        LDMediaType.Video -> {
                            send(
                                MediaEvent.Done(
                                    MediaResult(
                                        sourceInput = input,
                                        type = LDMediaType.Video,
                                        file = originalFile,
                                        uri = Uri.fromFile(originalFile),
                                        mimeType = mimeType,
                                        compressed = false,
                                        originalFile = originalFile,
                                        originalSizeBytes = originalSizeBytes,
                                        outputSizeBytes = originalSizeBytes
                                    )
                                )
                            )
                        }

                        // ifBlank is still needed because resolveMimeType passes the resolver's
                        // type through without a blank check.
                        LDMediaType.Other -> {
                            send(
                                MediaEvent.Done(
                                    MediaResult(
                                        sourceInput = input,
                                        type = LDMediaType.Other,
                                        file = originalFile,
                                        uri = Uri.fromFile(originalFile),
                                        mimeType = mimeType.ifBlank { "application/octet-stream" },
                                        compressed = false,
                                        originalFile = originalFile,
                                        originalSizeBytes = originalSizeBytes,
                                        outputSizeBytes = originalSizeBytes
                                    )
                                )
                            )
                        }
                    }

                } catch (ce: CancellationException) {
                    // Cancellation is rethrown so a cancelled collector does not receive a Failed
                    // event.
                    throw ce
                } catch (t: Throwable) {
                    // Any other error, including the SDK errors thrown above, is delivered as
                    // Failed rather than ending the flow with an exception.
                    send(MediaEvent.Failed(t))
                }

                // Closing after the terminal event ends the flow for collectors other than
                // processForUpload.
                close()
            }
        }

    /**
     * Returns the copied file unchanged for GIFs, for a rotation of 0 or unreadable EXIF, and when
     * decoding fails. Otherwise it writes a rotated copy and marks the result as compressed.
     */
    private suspend fun processImage(
        context: Context,
        input: MediaInput,
        file: File,
        mimeType: String,
        originalSizeBytes: Long,
        options: ProcessOptions
    ): MediaResult {
        val normalized = withContext(Dispatchers.IO) {
            if (mimeType.equals("image/gif", ignoreCase = true)) return@withContext file
            // rotationDegrees turns the EXIF orientation tag into 0, 90, 180 or 270; any read
            // error counts as 0.
            val orientation = runCatching { ExifInterface(file).rotationDegrees }
                .getOrDefault(0)
            if (orientation == 0) return@withContext file

            // Formats BitmapFactory cannot decode return null and keep the original file.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return@withContext file
            val w = bitmap.width
            val h = bitmap.height
            val matrix = Matrix().apply { postRotate(orientation.toFloat()) }
            // With a non-zero rotation createBitmap returns a new bitmap; the identity check below
            // avoids recycling the result itself.
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
            if (rotated != bitmap) bitmap.recycle()

            // Only types containing "png" stay PNG; every other image, such as image/webp, is
            // re-encoded as JPEG.
            val format = if (mimeType.contains("png", ignoreCase = true)) {
                Bitmap.CompressFormat.PNG
            } else {
                Bitmap.CompressFormat.JPEG
            }

            // Only the last extension is dropped, so "a.b.jpg" gives base name "a.b" and output
            // "a.b_normalized.jpg".
            val outputFileName = file.name.substringBeforeLast(".")
            val outFile = FileStorage.createFile(
                context = context,
                category = LDManagedFileCategory.UploadCompressed,
                scope = options.compressedFileScope,
                baseName = "${outputFileName}_normalized",
                ext = if (format == Bitmap.CompressFormat.PNG) "png" else "jpg",
                bucket = "normalized"
            )
            // Quality 95 applies to JPEG; PNG encoding is lossless and ignores it.
            outFile.outputStream().use { fos ->
                rotated.compress(format, 95, fos)
            }
            // The rotated bitmap is released once its bytes are written, before returning.
            rotated.recycle()
            outFile
        }

        // A rewritten non-PNG image is reported as image/jpeg to match its new encoding; otherwise
        // the input MIME type is kept.
        return MediaResult(
            sourceInput = input,
            type = LDMediaType.Image,
            file = normalized,
            uri = Uri.fromFile(normalized),
            mimeType = if (normalized.absolutePath != file.absolutePath && !mimeType.contains("png", ignoreCase = true)) "image/jpeg" else mimeType,
            compressed = normalized.absolutePath != file.absolutePath,
            originalFile = file,
            originalSizeBytes = originalSizeBytes,
            outputSizeBytes = normalized.length()
        )
    }

    /**
     * Lowercasing with Locale.US keeps the prefix test locale-independent, so "IMAGE/PNG" maps to
     * Image.
     */
    private fun detectMediaType(mimeType: String): LDMediaType {
        val normalized = mimeType.lowercase(Locale.US)
        return when {
            normalized.startsWith("image/") -> LDMediaType.Image
            normalized.startsWith("video/") -> LDMediaType.Video
            else -> LDMediaType.Other
        }
    }

    /**
     * Order: the caller's non-blank type, the resolver's type, the type mapped from the file
     * extension, then application/octet-stream.
     */
    private fun resolveMimeType(context: Context, uri: android.net.Uri, mimeType: String?, file: File): String {
        return mimeType?.takeIf { it.isNotBlank() }
            ?: context.contentResolver.getType(uri)
            ?: file.extension.takeIf { it.isNotBlank() }
                ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase(Locale.US)) }
            ?: "application/octet-stream"
    }

    /**
     * Builds a MediaInput and avatar options and returns only the output file, which may be the
     * copy or a rotated image.
     */
    suspend fun prepareAvatarUpload(context: Context, uri: Uri, name: String?): File {
        val input = MediaInput(uri = uri, name = name)
        val opts = ProcessOptions(
            imageOptions = ImageCompressOptions(
                quality = 80,
                maxWidth = 1080,
                maxHeight = 1080,
                maxFileSizeBytes = 1024 * 1024L,
                outputFormat = Bitmap.CompressFormat.JPEG
            )
        )
        // Any Failed event surfaces here as the thrown error from processForUpload.
        return processForUpload(context = context, input = input, options = opts).file
    }

    /**
     * Same as the avatar path but with a 2 * 1024 * 1024 = 2,097,152 byte size limit in the
     * options.
     */
    suspend fun prepareFeedbackImageUpload(context: Context, uri: Uri, name: String?): File {
        val input = MediaInput(uri = uri, name = name)
        val opts = ProcessOptions(
            imageOptions = ImageCompressOptions(
                maxFileSizeBytes = 2 * 1024 * 1024L
            )
        )
        return processForUpload(context = context, input = input, options = opts).file
    }

}
