/*
 * Pulls an IM user id out of a response payload of mixed shape, whether raw text, a number, a map
 * or a Gson element. Maps and JSON objects are searched by a fixed key list and then recursively
 * through a nested data field, and every result is trimmed, with blank text giving null.
 */
package im.token

import app.util.ContactHelper
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal object UserIdExtractor {
    /**
     * Order sets priority: a map holding userId "7" and id "9" yields "7", and a match at any
     * level wins over the nested data.
     */
    private val USER_ID_KEYS = listOf("im_user_id", "imUserId", "userId", "id")

    fun extractUserIdFromAny(value: Any?): String? {
        return when (value) {
            // The text may hold JSON; when it does not parse, the trimmed text itself is used.
            is String -> value.trim()
                .ifBlank { return null }
                .let { payload ->
                    runCatching { ContactHelper.parseElement(payload) }
                        .fold(
                            onSuccess = { extractUserId(it) },
                            onFailure = { payload.trim().ifEmpty { null } }
                        )
                }
            is Number -> value.toString().trim().ifEmpty { null }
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
     * For example, {"data":{"im_user_id":" 42 "}} finds no top-level key, recurses into data and
     * returns "42".
     */
    fun extractUserId(value: JsonElement): String? = when (value) {
        is JsonPrimitive -> value.getPrimitiveString().trimToNull()
        is JsonObject -> {
            // An item that is null or a JsonNull is skipped, and the search continues with the next key.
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
        // Boolean primitives give null, so {"id":true} falls through to the data field.
        return if (primitive.isString || primitive.isNumber) primitive.asString else null
    }

    private fun String?.trimToNull(): String? = this?.trim()?.ifBlank { null }
}
