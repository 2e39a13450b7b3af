/*
 * Describes an uploaded object for confirmation: provider type, file type, bucket, object key,
 * file name and full URL are required, while MIME type, size, ETag and version id default to null.
 * As a data class, its equality and copy cover all ten fields.
 */
package app.transfer.model

import com.talrorel.core.impl.transfer.upload.LDUploadFileType
import com.talrorel.core.impl.transfer.upload.LDUploadProviderType

data class UploadConfirmPayload(
    val providerType: LDUploadProviderType,
    val fileType: LDUploadFileType,
    val bucket: String,
    val objectKey: String,
    val fileName: String,
    val fullUrl: String,
    val mimeType: String? = null,
    val sizeBytes: Long? = null,
    val eTag: String? = null,
    val versionId: String? = null
) {
    override fun toString(): String =
        "LDUploadConfirmPayload(providerType=$providerType, fileType=$fileType, bucket=$bucket, " +
            "objectKey=$objectKey, fileName=$fileName, fullUrl=$fullUrl, mimeType=$mimeType, " +
            "sizeBytes=$sizeBytes, eTag=$eTag, versionId=$versionId)"
}
