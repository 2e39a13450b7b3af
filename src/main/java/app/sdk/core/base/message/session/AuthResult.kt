package app.sdk.core.base.message.session

/** A login or logout verdict from the server, as LDProtocolAuthAwaiter hands it to the waiter. */
data class AuthResult(
    val success: Boolean,
    val code: Int?,
    val message: String? = null,
    val sessionId: String? = null,
    val userId: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val reason: String? = null,
    val reasonCode: Int? = null,
)
