package app.sdk.common.api.presence

/** One user's presence in one scope. */
data class ScopeStatus(
    val userId: String,
    val device: String? = null,
    val visible: Boolean = false,
    val online: Boolean = false,
    val ttl: Long? = null,
    val lastSeenMs: Long? = null,
    val rooms: List<String> = emptyList(),
)
