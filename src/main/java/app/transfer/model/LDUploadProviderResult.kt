package app.transfer.model

import com.talrorel.core.impl.transfer.upload.LDUploadProviderType

/**
 * 上传完成后的统一结果。
 * @property providerType 使用的上传通道。
 * @property bucket 存储桶名称。
 * @property baseUrl 基础 URL。
 * @property objectKey 云端对象 Key。
 * @property fileName 云端实际文件名。
 * @property fullUrl 可访问的完整 URL。
 * @property mimeType 文件 MIME 类型。
 * @property sizeBytes 文件大小（字节）。
 * @property eTag 对象 ETag。
 * @property versionId 对象版本号。
 */
data class LDUploadProviderResult(
    val providerType: LDUploadProviderType,
    val bucket: String,
    val baseUrl: String?,
    val objectKey: String,
    val fileName: String,
    val fullUrl: String,
    val mimeType: String?,
    val sizeBytes: Long?,
    val eTag: String? = null,
    val versionId: String? = null,
)
