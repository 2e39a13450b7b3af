/*
 * Pure string helpers for the upload step. They build the upload URL, join object-path segments
 * and pick a file extension, and none of them performs I/O or network calls.
 */
package com.talrorel.core.impl.transfer.upload

/**
 * 上传目标对象拼装器。
 *
 * 负责拼装上传地址与对象路径，并解析扩展名。
 *
 * 说明：
 * - 只处理字符串拼装与扩展名提取，不执行实际上传。
 */
object LDStsUploadObjectAssembler {

    /**
     * 根据 baseUrl 与 objectKey 组装真实上传地址。
     *
     * @param baseUrl 上传凭证中的根地址
     * @param objectKey 最终对象键
     * @return 完整上传 URL
     */
    fun buildUploadUrl(baseUrl: String?, objectKey: String): String {
        // For example, base " base/ " and key "/a/b.jpg" give "base/a/b.jpg"; a null or blank base
        // throws IllegalStateException.
        val normalizedBaseUrl = (baseUrl?.trim().orEmpty()).trimEnd('/')
        if (normalizedBaseUrl.isBlank()) {
            error("upload ticket baseUrl is empty")
        }
        return "$normalizedBaseUrl/${objectKey.trimStart('/')}"
    }

    /**
     * 把三个路径片段去掉首尾空白与斜杠后用 / 拼接，空片段跳过。
     */
    fun joinPathSegments(first: String?, second: String?, third: String?): String {
        // For example, (" /x/ ", null, "y") gives "x/y", and three blank segments give an empty
        // string.
        return listOf(first, second, third).map { it.orEmpty().trim().trim('/') }
            .filter { it.isNotBlank() }
            .joinToString("/")
    }

    /**
     * 解析上传文件最终扩展名。
     *
     * 优先使用原始文件名后缀，其次回退到显式传入的扩展名。
     */
    fun resolveFileExtension(originalFileName: String?, extension: String?): String? =
        resolveExtension(originalFileName, extension)

    /**
     * resolveFileExtension delegates here, so both names give the same result.
     */
    fun resolveExtension(originalFileName: String?, extension: String?): String? {
        // A name without a dot yields an empty string, so the explicit extension is used instead:
        // ("a.tar.gz", "zip") gives "gz", ("readme", ".txt") gives "txt", and both blank gives
        // null.
        val fileNameExtension = originalFileName?.substringAfterLast('.', "")?.trim('.')
        val normalizedExtension = extension
            ?.trim()
            ?.removePrefix(".")
        return sequenceOf(fileNameExtension, normalizedExtension)
            .map { it.orEmpty() }
            .firstOrNull { it.isNotBlank() }
    }
}
