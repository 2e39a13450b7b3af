package app.transfer.upload

import com.talrorel.core.impl.transfer.upload.LDUploadProviderType

/** Where an uploaded object now is (full URL, bucket, endpoint, region) and what it is. */
data class UploadTicketSource(
    val url: String?,
    val contentType: String?,
    val size: Long?,
    val providerType: LDUploadProviderType?,
    val bucket: String?,
    val endpoint: String?,
    val region: String?,
    val fileName: String?,
    val objectKey: String?,
) {
    val objectUrl: String? get() = url
}
