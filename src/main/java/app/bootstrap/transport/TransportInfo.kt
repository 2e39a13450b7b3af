package app.bootstrap.transport

import app.sdk.base.api.bootstrap.transport.TransportListener

/** The SDK's runtime API. */
interface TransportInfo {
    fun addListener(listener: TransportListener)

    suspend fun loginWithToken(token: String): Result<Unit>

    suspend fun logout(timeoutMs: Long): Result<Unit>

    /** The current session id, or "" when there is none. */
    fun getSessionId(): String
}
