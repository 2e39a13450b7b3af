/*
 * Carries the fields of an upload ticket, each optional and null by default: access credentials,
 * base URL, endpoint, bucket, region, path, object key, presigned URL, expiration and provider
 * type.
 */
package app.transfer.model

import com.talrorel.core.impl.transfer.upload.LDUploadProviderType

data class StsUploadTicket(
    val accessKeyId: String? = null,
    val accessKeySecret: String? = null,
    val baseUrl: String? = null,
    val endpoint: String? = null,
    val bucket: String? = null,
    val expiration: String? = null,
    val path: String? = null,
    val region: String? = null,
    val securityToken: String? = null,
    val objectKey: String? = null,
    val presignedUrl: String? = null,
    val uploadProviderType: LDUploadProviderType? = null
) {
    /**
     * Returns uploadProviderType unchanged, so copying the ticket with a new uploadProviderType
     * changes this value too.
     */
    val providerType: LDUploadProviderType? get() = uploadProviderType

    /**
     * Prints every field under the label LDStsUploadTicket.
     */
    override fun toString(): String =
        "LDStsUploadTicket(accessKeyId=$accessKeyId, accessKeySecret=$accessKeySecret, baseUrl=$baseUrl, " +
            "endpoint=$endpoint, bucket=$bucket, expiration=$expiration, path=$path, region=$region, " +
            "securityToken=$securityToken, objectKey=$objectKey, presignedUrl=$presignedUrl, " +
            "uploadProviderType=$uploadProviderType)"
}
