/*
 * Describes one stored object by file name, object key, full URL, bucket and provider type, all
 * required; toString prints them all.
 */
package app.transfer.model

import com.talrorel.core.impl.transfer.upload.LDUploadProviderType

data class UploadObjectDescriptor(
    val fileName: String,
    val objectKey: String,
    val fullUrl: String,
    val bucket: String,
    val providerType: LDUploadProviderType
) {
    override fun toString(): String =
        "LDUploadObjectDescriptor(fileName=$fileName, objectKey=$objectKey, fullUrl=$fullUrl, " +
            "bucket=$bucket, providerType=$providerType)"
}
