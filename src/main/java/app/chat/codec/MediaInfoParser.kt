/*
 * Reads a media-info JSON string into a MediaInfo that holds only a type and a positive height,
 * and MediaInfoParser forwards to the top-level function.
 */
package app.chat.codec

import app.util.ContactHelper

/**
 * 把媒体信息 JSON 字符串解析成 [MediaInfo]。
 */
internal fun parseMediaInfo(mediaInfo: String?): MediaInfo {
    val raw = mediaInfo?.trim().orEmpty()
    // Null, blank, malformed or non-object input all give a default MediaInfo instead of an error.
    if (raw.isBlank()) return MediaInfo()
    val obj = runCatching { ContactHelper.parseJson(raw).asJsonObject }.getOrNull()
        ?: return MediaInfo()
    val type = obj.get("type")
        ?.takeIf { !it.isJsonNull }
        ?.asString?.trim().orEmpty().ifBlank { null }
    // Accepts a number or a numeric string, so 480 and "480" both give 480. Zero or a negative
    // value becomes null.
    val height = obj.get("height")
        ?.takeIf { !it.isJsonNull }
        ?.let { element ->
            runCatching { element.asInt }.getOrNull()
                ?: runCatching { element.asString.trim().toIntOrNull() }.getOrNull()
        }
        ?.takeIf { it > 0 }
    return MediaInfo(type = type, height = height)
}

/** [parseMediaInfo] under the object names its callers use. */
object MediaInfoParser {
    fun parse(mediaInfo: String?): MediaInfo = parseMediaInfo(mediaInfo)

    fun parseMediaInfo(mediaInfo: String?): MediaInfo = app.chat.codec.parseMediaInfo(mediaInfo)
}
