/*
 * Turns upload requests into local files ready to send. For plain files, the content URI's bytes
 * are copied into a cache-scoped managed file. For media, the request goes through the media
 * processor flow, which reports progress until it finishes or fails. The output's width and height
 * are then measured with rotation taken into account and packed, together with derived assets,
 * into an UploadPlan. The prepare* wrappers pass a task id as the tag, and prepareMedia rescales
 * progress to a fraction.
 */
package com.talrorel.core.impl.transfer.upload

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.media.MediaInput
import app.media.ProcessOptions
import app.media.MediaEvent as MediaState
import storage.prefs.FileStorage as ManagedFileStore
import app.sdk.im.core.transfer.MediaTransferRequest as MediaRequest
import app.sdk.core.impl.upload.PreparedFile
import app.transfer.upload.UploadPlan
import app.sdk.im.core.transfer.TransferRequest as UploadRequest
import app.transfer.model.CoroutineUtils
import app.sdk.core.impl.util.media.MediaSize
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessageType
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.impl.media.LDMediaProcessor
import com.talrorel.core.impl.storage.LDManagedFileCategory
import com.talrorel.core.impl.storage.LDManagedFileScope
import com.talrorel.core.impl.utils.media.LDMediaDimensionResolver.MediaKind
import base.android.app.AppContext
import common.android.util.ExifReader
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

object LDDefaultMediaPreprocessor {

    suspend fun preprocessFile(tag: String, request: UploadRequest): PreparedFile {
        val context = AppContext.application()
        // A null or blank name is stored as "file".
        val storedFileName = request.fileName?.takeIf { it.isNotBlank() } ?: "file"
        // The extension is taken from the name after its last dot, so "a.jpg" gives "jpg". A name
        // with no dot gives "", which counts as blank, so the MIME subtype is used instead:
        // "image/png" gives "png". If neither yields anything, ext is null.
        val ext = request.fileName?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() }
            ?: request.mimeType?.substringAfterLast('/', "")?.takeIf { it.isNotBlank() }
        val dst = ManagedFileStore.managedFile(
            context = context,
            category = LDManagedFileCategory.UploadOriginal,
            fileName = storedFileName,
            ext = ext,
            scope = LDManagedFileScope.Cache
        )

        // The copy blocks, so it runs on the IO dispatcher. A null stream from the resolver is
        // turned into an SDK error instead of being copied.
        withContext(Dispatchers.IO) {
            val inputStream = context.contentResolver.openInputStream(request.uri)
                ?: throw CoroutineUtils.sdkError(
                    code = LDSdkError.IO_OPEN_INPUT_STREAM_FAILED,
                    source = "MediaPreprocessor",
                    message = "uri=${request.uri}"
                )
            // Nested use closes both streams even when copyTo throws partway through.
            inputStream.use { ins ->
                FileOutputStream(dst).use { out ->
                    ins.copyTo(out)
                }
            }
        }

        // reused is false because each call writes a fresh copy. MIME and name fall back to a
        // generic binary type and to the managed file's own name.
        return PreparedFile(
            file = dst,
            mimeType = request.mimeType ?: "application/octet-stream",
            fileName = request.fileName ?: dst.name,
            reused = false
        )
    }

    suspend fun preprocessMedia(
        tag: String,
        request: MediaRequest,
        onProgress: (Int) -> Unit
    ): UploadPlan {
        val context = AppContext.application()

        // Reports progress while waiting for the first terminal state
        val endState = LDMediaProcessor.process(
            context = context,
            input = MediaInput(uri = request.uri, mimeType = request.mimeType, name = request.fileName),
            options = ProcessOptions(originalFileScope = request.scope, compressedFileScope = request.scope)
        )
            .first { step ->
                if (step is MediaState.Progress) onProgress(step.percent.toInt().coerceIn(0, 100))
                // The predicate is true only for Done or Failed. first therefore returns the first
                // terminal state and stops collecting, and progress values are clamped along the
                // way, so 120.7 becomes 120 and then 100.
                step is MediaState.Done || step is MediaState.Failed
            }

        // A Failed state rethrows the processor's own error. The first call only lets Done or
        // Failed through, so the else branch exists to satisfy the when over the state type.
        val done = when (endState) {
            is MediaState.Done -> endState
            is MediaState.Failed -> throw endState.error
            else -> throw CoroutineUtils.sdkError(LDSdkError.MEDIA_STATE_UNEXPECTED, "MediaPreprocessor")
        }

        val primary = PreparedFile(
            file = done.result.outputFile,
            mimeType = done.result.mimeType,
            fileName = done.result.outputFile.name,
            reused = done.result.reused
        )

        // A file URI lets the content resolver and the retriever reopen the processed output for
        // measuring.
        val uri = Uri.fromFile(primary.file)
        val mime = primary.mimeType
        ChatMessageType.IMAGE.number
        ChatMessageType.VIDEO.number
        // Kind is chosen from a case-insensitive MIME prefix. A null MIME type becomes "" and maps
        // to UNKNOWN.
        val kind = when {
            (mime ?: "").lowercase(Locale.ROOT).startsWith("image/") -> MediaKind.IMAGE
            (mime ?: "").lowercase(Locale.ROOT).startsWith("video/") -> MediaKind.VIDEO
            else -> MediaKind.UNKNOWN
        }

        // Any exception during measuring is caught by runCatching and gives a null size, so the
        // plan has null width and height.
        val size = when (kind) {
            MediaKind.IMAGE -> runCatching {
                val resolver = AppContext.application().contentResolver
                // Decode only the bounds, not the pixels
                val bounds = resolver.openInputStream(uri)?.use { stream ->
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(stream, null, options)
                    val outWidth = options.outWidth
                    val outHeight = options.outHeight
                    // When decoding fails, the width and height are not positive, so no size is
                    // reported.
                    if (outWidth > 0 && outHeight > 0) MediaSize(outWidth, outHeight) else null
                } ?: return@runCatching null
                // A missing stream counts as no rotation. A 4000x3000 image tagged 90 is reported
                // as 3000x4000.
                val rotation = resolver.openInputStream(uri)?.use { stream ->
                    ExifReader(stream).rotationDegrees()
                } ?: 0
                // A quarter-turn rotation swaps width and height
                if (rotation == 90 || rotation == 270) MediaSize(bounds.height, bounds.width) else bounds
            }.getOrNull()

            MediaKind.VIDEO -> runCatching {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(AppContext.application(), uri)
                    val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        ?.toIntOrNull() ?: return@runCatching null
                    val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        ?.toIntOrNull() ?: return@runCatching null
                    val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                        ?.toIntOrNull() ?: 0
                    // Normalize to 0..359 so negative rotations are handled too
                    val normalized = (rotation % 360 + 360) % 360
                    if (normalized != 90 && normalized != 270) MediaSize(width, height) else MediaSize(height, width)
                } finally {
                    // The finally block runs even on the early return@runCatching returns, so the
                    // retriever is always released.
                    retriever.release()
                }
            }.getOrNull()

            MediaKind.UNKNOWN -> null
        }

        val derived = buildDerivedAssets(primary)

        // Width and height stay null when the kind is unknown or measuring failed.
        return UploadPlan(
            primaryFile = primary,
            derivedFiles = derived,
            width = size?.width,
            height = size?.height
        )
    }

    /** [preprocessFile] for a transfer task. */
    suspend fun prepareFile(taskId: String, request: UploadRequest): PreparedFile = preprocessFile(taskId, request)

    /** [preprocessMedia] for a transfer task, progress as a fraction 0..1. */
    suspend fun prepareMedia(taskId: String, request: MediaRequest, onProgress: (Float) -> Unit): UploadPlan =
        preprocessMedia(taskId, request) { percent -> onProgress(percent / 100f) }
}
