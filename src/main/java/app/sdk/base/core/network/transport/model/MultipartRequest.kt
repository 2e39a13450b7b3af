/*
 * Describes multipart form-data POSTs: a URL, extra headers, text fields, file parts and optional
 * per-call timeouts in milliseconds, each defaulting to empty or null.
 */
package app.sdk.base.core.network.transport.model

/** A form-data POST: fields first, then files. */
class MultipartRequest(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val fields: Map<String, String> = emptyMap(),
    val files: List<MultipartFile> = emptyList(),
    val connectTimeoutMs: Long? = null,
    val readTimeoutMs: Long? = null,
    val writeTimeoutMs: Long? = null,
)

/**
 * One file part, holding its whole content in memory, with an optional media type.
 */
class MultipartFile(
    val fieldName: String,
    val fileName: String,
    val mediaType: String?,
    val bytes: ByteArray,
)
