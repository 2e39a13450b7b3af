package app.sdk.core.internal.chat.history

/** In-memory chat-history cache of the session; cleared (under [lock]) when the session ends. */
object ChatHistoryIndex {
    val lock = Any()
    val entries: MutableMap<String, Any?> = mutableMapOf()
    val keys: MutableSet<String> = mutableSetOf()
}
