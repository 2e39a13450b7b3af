package app.im.sdk.base.protocol.connection

import com.talrorel.core.impl.protocol.connection.LDConnectionMode

/** Long-connection settings; backoff is baseDelayMs * multiplier^(n-1), capped at maxDelayMs, plus jitter. */
data class ConnectionConfig(
    val mode: LDConnectionMode = LDConnectionMode.WS,
    val wsUrl: String? = null,
    val connectTimeoutMs: Long = 10_000L,
    val readTimeoutMs: Long = 10_000L,
    val writeTimeoutMs: Long = 10_000L,
    val multiplier: Double = 2.0,
    val maxRetries: Int = 0,
    val heartbeatIntervalMs: Long = 30_000L,
    val baseDelayMs: Long = 1_000L,
    val maxDelayMs: Long = 30_000L,
    val jitterMs: Long = 0L,
)
