package app.transfer.upload

import com.talrorel.core.impl.transfer.upload.LDUploadProviderType

/**
 * An uploaded send: paths relative to the media domain (as messages carry them), where it is stored and its size.
 */
data class TransferRecord(
    val relativePath: String?,
    val storageKey: String?,
    val objectKey: String? = null,
    val thumbnailRelativePath: String?,
    val domain: String?,
    val region: String?,
    val providerType: LDUploadProviderType?,
    val displayName: String?,
    val sizeBytes: Long,
    val sessionId: String,
    val createdAt: Long,
) {
    val remoteUrl: String? get() = relativePath
    val thumbnailUrl: String? get() = thumbnailRelativePath
    val fileName: String? get() = displayName
}

/** A gateway that uploads a whole plan itself (primary and derived files). */
interface PlanUploadGateway {
    suspend fun uploadPlan(key: String, plan: UploadPlan, onProgress: (sent: Long, total: Long) -> Unit): TransferRecord
}
