package im.token

import app.util.ContactHelper
import f.j.c.o_2
import f.j.c.p
import f.j.c.q
import f.j.c.r

internal object UserIdExtractor {
    /**
     * Order matters: the IM-specific keys are tried before the generic "userId" and "id".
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
            is o_2 -> extractUserId(value)
            else -> null
        }
    }

    fun extractUserId(value: o_2): String? = when (value) {
        is r -> value.getPrimitiveString().trimToNull()
        is q -> {
            // An item that is null or a p is skipped, and the search continues with the next key.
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
        return if (raw is String || raw is Number) primitive.k() else null
    }

    private fun String?.trimToNull(): String? = this?.trim()?.ifBlank { null }
}
