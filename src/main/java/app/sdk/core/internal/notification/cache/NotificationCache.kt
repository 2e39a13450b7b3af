package app.sdk.core.internal.notification.cache

/** In-memory notification cache of the session; cleared (under [lock]) when the session ends. */
object NotificationCache {
    val lock = Any()
    val entries: MutableMap<String, Any?> = mutableMapOf()
    val keys: MutableSet<String> = mutableSetOf()
}
