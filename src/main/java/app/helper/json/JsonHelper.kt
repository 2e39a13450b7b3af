package app.helper.json

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Small JSON helpers for the HTTP transport. */
object JsonHelper {
    fun parseJson(text: String): JsonElement = JsonParser.parseString(text)

    /** The member as text; absent, null or non-primitive members give [default]. */
    fun getStringOr(obj: JsonObject, key: String, default: String): String {
        val value = obj.get(key) ?: return default
        return if (value.isJsonPrimitive) value.asString else default
    }

    /** Trimmed text, or null when blank. */
    fun normalizeText(text: String?): String? = text?.trim()?.takeIf { it.isNotEmpty() }
}
