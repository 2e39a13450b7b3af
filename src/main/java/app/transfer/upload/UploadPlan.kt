package app.transfer.upload

import app.sdk.core.impl.upload.PreparedFile
import com.talrorel.core.impl.transfer.LDMediaDerivedAsset
import java.io.File
import java.util.UUID

/**
 * What one send uploads: the primary file, the files derived from it (thumbnail or cover) and the primary's
 * display size. [keepOriginal] is the file send's "original" flag (the encrypted original upload).
 */
data class UploadPlan(
    val primaryFile: PreparedFile,
    val derivedFiles: List<LDMediaDerivedAsset> = emptyList(),
    val width: Int? = null,
    val height: Int? = null,
    val keepOriginal: Boolean = false,
) {
    /** A plan of one prepared file and nothing derived (a file attachment). */
    constructor(file: File, fileName: String, mimeType: String, keepOriginal: Boolean) :
        this(PreparedFile(file, mimeType, fileName, reused = false), keepOriginal = keepOriginal)

    val primary: PreparedFile get() = primaryFile
    val source: PreparedFile get() = primaryFile
    val derived: List<LDMediaDerivedAsset> get() = derivedFiles
    val thumbnails: List<LDMediaDerivedAsset> get() = derivedFiles

    /** Identifies this upload in the record it yields. */
    val sessionId: String = UUID.randomUUID().toString()
    val createdAt: Long = System.currentTimeMillis()
}

/** One file of a plan for [UploadBase.upload]. */
data class TransferRequest(
    val file: File,
    val contentType: String?,
    val fileName: String?,
    val encrypted: Boolean,
)
