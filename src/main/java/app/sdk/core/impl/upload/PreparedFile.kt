package app.sdk.core.impl.upload

import java.io.File

/**
 * A local file made ready for upload: its MIME type and the name to upload it under.
 * [reused] is true when the processing kept the copied original as it was (nothing re-encoded).
 */
data class PreparedFile(
    val file: File,
    val mimeType: String,
    val fileName: String,
    val reused: Boolean,
) {
    val contentType: String get() = mimeType
    val compressed: Boolean get() = !reused
}
