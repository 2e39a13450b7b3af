package app.bootstrap

import android.content.Context
import app.bootstrap.transport.TransportInfo
import app.chat.api.ChatMessageApi
import app.metrics.MetricsSource

/** The SDK client as the app sees it (BootstrapDelegate) and as LDClientImpl provides it. */
interface BootstrapApi {
    fun isInitialized(): Boolean

    /** The chat message API. */
    val config: ChatMessageApi

    fun version(): String

    /** Initializes the SDK. */
    fun createClient(context: Context, config: AppConfig): Result<Unit>

    /** The runtime API: login, logout, session id, listeners. */
    fun getTransport(): TransportInfo

    /** The conversation API. */
    val metrics: MetricsSource
}
