package app.session.state

/** The persisted session, stored as JSON under the prefs key "ld_sdk_local_session". */
data class LocalSession(
    val userId: String? = null,
    val token: String? = null,
)
