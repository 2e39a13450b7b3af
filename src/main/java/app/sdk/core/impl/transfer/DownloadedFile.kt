package app.sdk.core.impl.transfer

import java.io.File

/** A finished download: the (decrypted) local file and the server's content type. */
data class DownloadedFile(val file: File, val contentType: String?) {
    val fileName: String get() = file.name
}
