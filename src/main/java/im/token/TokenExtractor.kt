package im.token

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal object TokenExtractor {
    private val TOKEN_KEYS = listOf("chat_token", "token", "imToken")
    private val USER_ID_KEYS = listOf("imUserId", "im_user_id")

    fun extractTokenFromAny(value: Any?): String? {
        // A map's keys are tried in TOKEN_KEYS order, and String or Number values are accepted.
        // The first non-blank one wins; otherwise "data" is searched recursively.
        return when (value) {
            is String -> value.trim().ifEmpty { null }
            is Map<*, *> -> TOKEN_KEYS.firstNotNullOfOrNull { key ->
                when (val item = value[key]) {
                    is String -> item
                    is Number -> item.toString()
                    else -> null
                }?.trim()?.ifBlank { null }
            } ?: extractTokenFromAny(value["data"])
            is JsonElement -> extractToken(value)
            else -> null
        }
    }

    fun extractToken(value: JsonElement): String? = when {
        // A JsonPrimitive value is itself the token, trimmed, with blank giving null.
        value is JsonPrimitive -> value.getPrimitiveString().trimToNull()
        value is JsonObject -> {
            // This uses the same key order as the map branch, then falls back to a nested "data"
            // unless that is a JsonNull.
            TOKEN_KEYS.firstNotNullOfOrNull { key ->
                value.get(key).getPrimitiveString()?.trim()?.ifBlank { null }
            } ?: value.get("data")?.takeIf { it !is JsonNull }?.let(::extractToken)
        }
        else -> null
    }

    /**
     * Unlike extractTokenFromAny, a bare String is not accepted here, and only maps or JsonElement values
     * are searched.
     */
    fun extractUserIdFromAny(value: Any?): String? {
        return when (value) {
            is Map<*, *> -> USER_ID_KEYS.firstNotNullOfOrNull { key ->
                when (val item = value[key]) {
                    is String -> item
                    is Number -> item.toString()
                    else -> null
                }?.trim()?.ifBlank { null }
            } ?: extractUserIdFromAny(value["data"])
            is JsonElement -> extractUserId(value)
            else -> null
        }
    }

    /**
     * Only JsonObject values are searched here; a JsonPrimitive gives null.
     */
    fun extractUserId(value: JsonElement): String? = when (value) {
        is JsonObject -> {
            USER_ID_KEYS.firstNotNullOfOrNull { key ->
                val item = value.get(key)
                if (item == null || item is JsonNull) {
                    null
                } else {
                    item.getPrimitiveString()?.trim()?.ifBlank { null }
                }
            } ?: value.get("data")?.takeIf { it !is JsonNull }?.let(::extractUserId)
        }
        else -> null
    }

    private fun JsonElement?.getPrimitiveString(): String? {
        if (this !is JsonPrimitive) return null
        val primitive = asJsonPrimitive
        // Only String or Number raw values become text; any other raw type gives null.
        return if (primitive.isString || primitive.isNumber) primitive.asString else null
    }

    private fun String?.trimToNull(): String? = this?.trim()?.ifBlank { null }
}
