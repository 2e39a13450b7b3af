package im.token

import f.j.c.o_2
import f.j.c.p
import f.j.c.q
import f.j.c.r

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
            is o_2 -> extractToken(value)
            else -> null
        }
    }

    fun extractToken(value: o_2): String? = when {
        // An r value is itself the token, trimmed, with blank giving null.
        value is r -> value.getPrimitiveString().trimToNull()
        value is q -> {
            // This uses the same key order as the map branch, then falls back to a nested "data"
            // unless that is a p.
            TOKEN_KEYS.firstNotNullOfOrNull { key ->
                value.l(key).getPrimitiveString()?.trim()?.ifBlank { null }
            } ?: value.a["data"]?.takeIf { it !is p }?.let(::extractToken)
        }
        else -> null
    }

    /**
     * Unlike extractTokenFromAny, a bare String is not accepted here, and only maps or o_2 values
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
            is o_2 -> extractUserId(value)
            else -> null
        }
    }

    /**
     * Only q values are searched here; an r gives null.
     */
    fun extractUserId(value: o_2): String? = when (value) {
        is q -> {
            USER_ID_KEYS.firstNotNullOfOrNull { key ->
                val item = value.l(key)
                if (item == null || item is p) {
                    null
                } else {
                    item.getPrimitiveString()?.trim()?.ifBlank { null }
                }
            } ?: value.a["data"]?.takeIf { it !is p }?.let(::extractUserId)
        }
        else -> null
    }

    private fun o_2?.getPrimitiveString(): String? {
        if (this !is r) return null
        val primitive = j()
        val raw = primitive.a
        // Only String or Number raw values become text; any other raw type gives null.
        return if (raw is String || raw is Number) primitive.k() else null
    }

    private fun String?.trimToNull(): String? = this?.trim()?.ifBlank { null }
}
