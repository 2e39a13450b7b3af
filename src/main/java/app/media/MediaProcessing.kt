package app.media

import android.graphics.Bitmap
import android.net.Uri
import com.talrorel.core.impl.media.LDMediaType
import com.talrorel.core.impl.storage.LDManagedFileScope
import java.io.File

/** A media source for LDMediaProcessor: its Uri, and the name and MIME type the caller knows (else resolved). */
data class MediaInput(val uri: Uri, val name: String? = null, val mimeType: String? = null)

/** Image compression limits for one processing run. */
data class ImageCompressOptions(
    val quality: Int = 80,
    val maxWidth: Int = 1080,
    val maxHeight: Int = 1080,
    val maxFileSizeBytes: Long = 1024 * 1024L,
    val outputFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
)

/** Where the copied original and the processed output live, and the image limits (null: none). */
data class ProcessOptions(
    val originalFileScope: LDManagedFileScope = LDManagedFileScope.Cache,
    val compressedFileScope: LDManagedFileScope = LDManagedFileScope.Cache,
    val imageOptions: ImageCompressOptions? = null,
)

/** The processed file, its type and MIME type, whether it differs from the copied original, and both sizes. */
data class MediaResult(
    val sourceInput: MediaInput,
    val type: LDMediaType,
    val file: File,
    val uri: Uri,
    val mimeType: String,
    val compressed: Boolean,
    val originalFile: File,
    val originalSizeBytes: Long,
    val outputSizeBytes: Long,
) {
    val outputFile: File get() = file
    /** True when the output is the copied original itself (nothing was re-encoded). */
    val reused: Boolean get() = !compressed
}

/** LDMediaProcessor.process's events: Started, Progress, then one of Done or Failed. */
sealed class MediaEvent {
    object Started : MediaEvent()
    data class Progress(val percent: Float) : MediaEvent()
    data class Done(val result: MediaResult) : MediaEvent()
    data class Failed(val error: Throwable) : MediaEvent()
}
