package app.im.sdk.core.codec.content

import org.json.JSONObject

/** Reads a custom message's extra JSON; contentType is its "contentType" field when present. */
object CustomContentParser {
    data class CustomContent(val contentType: String?)

    fun parse(extra: String?): CustomContent? {
        val raw = extra?.trim()?.takeIf { it.startsWith("{") } ?: return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        return CustomContent(json.optString("contentType").trim().takeIf { it.isNotEmpty() })
    }
}
