package app.log

/**
 * The one log-line formatter: "[CONTEXT] step k1=v1 k2=v2". Null values print as "null".
 */
fun buildLogMessage(context: String, step: String, vararg fields: Pair<String, Any?>): String =
    buildString {
        append('[').append(context).append("] ").append(step)
        fields.forEach { (key, value) -> append(' ').append(key).append('=').append(value) }
    }
