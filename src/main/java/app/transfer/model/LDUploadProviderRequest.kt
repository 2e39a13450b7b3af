package app.transfer.model

import com.talrorel.core.impl.transfer.upload.LDUploadFileType
import java.io.File

/**
 * 上传请求参数。
 * @property file 本地待上传文件。
 * @property fileType 上传分类。
 * @property mimeType MIME 类型。
 * @property originalFileName 原始文件名。
 * @property fallbackExtension 原始文件无扩展名时的兜底扩展名。
 * @property encrypted 是否加密。
 */
data class LDUploadProviderRequest(
    val file: File,
    val fileType: LDUploadFileType,
    val mimeType: String? = null,
    val originalFileName: String? = null,
    val fallbackExtension: String? = null,
    val encrypted: Boolean = false,
)
