/*
 * Keeps one OkHttp WebSocket open for the whole process, publishes its lifecycle as a StateFlow
 * and its binary frames as a SharedFlow, and reconnects with capped exponential backoff after a
 * close or failure. connect builds the socket under a lock that the listener's open and failure
 * callbacks wait on, so each callback can tell whether its socket is still the one in webSocketRef
 * and ignore it otherwise. On open the retry counters reset, authentication or a restored-session
 * login starts, and an app-level ping loop runs. Close and failure both go through
 * handleSocketDisconnect, which clears the reference and schedules the next attempt unless
 * disconnect set manualDisconnect or a reconnect request is pending.
 */
package com.talrorel.core.impl.protocol.connection

import app.log.Logger
import com.talrorel.core.impl.network.session.AppInfo
import app.im.sdk.base.protocol.connection.Connection
import app.im.sdk.base.protocol.connection.ConnectionConfig
import app.im.protocol.encode.DefaultMessageCodec
import app.im.protocol.encode.MessageCodec
import app.transfer.model.CoroutineUtils
import com.talrorel.core.impl.protocol.receive.LDHeartbeatAwaiter
import com.talrorel.core.impl.protocol.receive.LDProtocolAuthAwaiter
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import com.talrorel.core.impl.session.LDSdkSessionLifecycleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.math.pow
import kotlin.random.Random

/**
 * A singleton, so every caller shares this one socket, the counters and the flows; the fields are
 * atomics because they are touched from OkHttp callback threads and IO coroutines.
 */
object LDWsLongConnectionManager : Connection {
    private const val TAG = "LDWsLongConnectionMgr"

    /**
     * HTTP/1.1 only; the 30-second pingInterval makes OkHttp send WebSocket-level pings and fail
     * the socket when a pong is late, separately from the app-level ping loop started in onOpen.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .pingInterval(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    private val codec: MessageCodec = DefaultMessageCodec
    /**
     * SupervisorJob keeps one failing child (ping loop, reconnect timer, frame emit) from
     * cancelling the others.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    private val connectionState = MutableStateFlow(LDConnectionState.IDLE)
    /**
     * With replay 0, a collector that subscribes late never sees earlier frames.
     */
    private val incomingBytes = MutableSharedFlow<ByteArray>(replay = 0, extraBufferCapacity = 64)

    /**
     * Read again by each connect, onOpen and scheduleReconnect, so a new config takes effect on
     * the next attempt.
     */
    val configRef = AtomicReference(ConnectionConfig())
    private val webSocketRef = AtomicReference<WebSocket?>(null)
    /**
     * Counts scheduled retries since the last successful open; it is the backoff exponent and
     * picks CONNECTING or RECONNECTING in connect.
     */
    private val reconnectAttempts = AtomicInteger(0)
    private val manualDisconnect = AtomicBoolean(false)
    /**
     * Guard against parallel connects: set by connect, cleared on open, connect failure, socket
     * loss, disconnect or a forced reconnect.
     */
    private val connecting = AtomicBoolean(false)
    /**
     * While true, the connect failure path and handleSocketDisconnect consume it and skip
     * scheduleReconnect.
     */
    private val reconnectRequested = AtomicBoolean(false)
    /**
     * Holds at most one ping loop; every replacement goes through getAndSet so the old loop is
     * cancelled first.
     */
    private val heartbeatJob = AtomicReference<Job?>(null)
    val reconnectJob = AtomicReference<Job?>(null)

    /**
     * One listener serves every socket, so each callback compares its socket with webSocketRef
     * before acting.
     */
    private val wsListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Must come first: an open can arrive before connect has stored the socket, and the
            // comparison below would then wrongly see it as stale.
            socketStored()
            // A socket already replaced by a later connect, or dropped by disconnect, is closed
            // normally and leaves shared state untouched.
            if (webSocketRef.get() !== webSocket) {
                webSocket.close(1000, "stale_socket")
                return
            }
            connecting.set(false)
            reconnectRequested.set(false)
            reconnectAttempts.set(0)
            connectionState.value = LDConnectionState.CONNECTED
            Logger.info(
                TAG,
                CoroutineUtils.kv(
                    "LOGIN_FLOW",
                    "ws_open",
                    "code" to response.code
                )
            )

            // A blank or missing token skips authentication, but the ping loop below still starts.
            val userId = AppInfo.token()?.trim().orEmpty()
            if (userId.isNotEmpty()) {
                // loginDeferred 不为空说明有等待中的登录请求 → 立即 auth
                // 否则走 loginInternal
                val hasPendingAwait = LDProtocolAuthAwaiter.loginDeferred.get() != null
                if (hasPendingAwait) {
                    sendPayload(codec.buildAuthMessage(userId))
                } else {
                    scope.launch {
                        try {
                            // Launched so the suspend call doesn't block the OkHttp thread; a
                            // failure is only logged and the connection stays up.
                            LDSdkSessionLifecycleManager.loginInternalForRestoredSession()
                        } catch (cause: Throwable) {
                            Logger.warn(TAG, "loginInternal failed in onOpen: ${cause.message.orEmpty()}", cause)
                        }
                    }
                }
            }

            // Cancels a loop left from an earlier socket so two loops never ping at once.
            heartbeatJob.getAndSet(null)?.cancel()
            // The interval is floored at 3 s: a configured 1000 ms becomes 3000 ms.
            val intervalMs = configRef.get().heartbeatIntervalMs.coerceAtLeast(3_000L)
            heartbeatJob.set(scope.launch {
                // The first ping goes out at once, then one per interval; a false result from
                // sendPayload does not stop the loop, but cancellation during delay throws and
                // ends it through the catch.
                while (connectionState.value == LDConnectionState.CONNECTED && !manualDisconnect.get()) {
                    try {
                        sendPayload(codec.buildPingMessage())
                        delay(intervalMs)
                    } catch (cause: Throwable) {
                        break
                    }
                }
            })
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (webSocketRef.get() !== webSocket) {
                return
            }
            // emit suspends when the 64-slot buffer is full, so it runs in a coroutine instead of
            // blocking the OkHttp reader thread; with no subscriber the frame is lost. Started
            // undispatched so frames are emitted or queued in arrival order.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                incomingBytes.emit(bytes.toByteArray())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the peer's close completes the close handshake, which leads to onClosed.
            // 1005 means the peer sent no status code; it may not be sent back, so answer with 1000.
            webSocket.close(if (code == 1005) 1000 else code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocketRef.get() !== webSocket) {
                Logger.info(
                    TAG,
                    CoroutineUtils.kv(
                        "LOGIN_FLOW",
                        "ignore_stale_socket_closed",
                        "code" to code
                    )
                )
                return
            }
            Logger.info(
                TAG,
                CoroutineUtils.kv(
                    "LOGIN_FLOW",
                    "ws_closed",
                    "code" to code,
                    "reason" to reason
                )
            )
            // failed = false, so unless manually disconnected the state becomes RECONNECTING
            // rather than FAILED.
            handleSocketDisconnect(failed = false, expectedSocket = webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Failures such as a refused handshake can also arrive before connect stores the
            // socket, hence the same wait as in onOpen.
            socketStored()
            if (webSocketRef.get() !== webSocket) {
                // The response is closed on this path too, releasing its connection even though
                // the failure is otherwise ignored.
                response?.close()
                Logger.info(
                    TAG,
                    CoroutineUtils.kv(
                        "LOGIN_FLOW",
                        "ignore_stale_socket_failure"
                    )
                )
                return
            }
            // A TLS label only for the two SSL exception types; any other error logs an empty
            // string.
            val tls = when (t) {
                is SSLPeerUnverifiedException -> "tls=peer_unverified"
                is SSLHandshakeException -> "tls=handshake_failed cause=${t.cause?.javaClass?.simpleName.orEmpty()}"
                else -> ""
            }
            // Present only when a response with a TLS handshake came back; otherwise empty.
            val hs = response?.handshake?.let {
                "handshake=tls=${it.tlsVersion?.javaName.orEmpty()} cipher=${it.cipherSuite.javaName}"
            }.orEmpty()
            Logger.warn(
                TAG,
                CoroutineUtils.kv(
                    "LOGIN_FLOW",
                    "ws_failure",
                    "code" to (response?.code ?: 0),
                    "error" to CoroutineUtils.describeError(t),
                    "tls" to tls,
                    "handshake" to hs
                ),
                t
            )
            response?.close()
            handleSocketDisconnect(failed = true, expectedSocket = webSocket)
        }
    }

    /** Waits until a connect in progress has stored its socket in webSocketRef (see connect). */
    private fun socketStored() = synchronized(webSocketRef) {}

    override fun observeState(): StateFlow<LDConnectionState> = connectionState.asStateFlow()

    override fun observeIncomingBytes(): Flow<ByteArray> = incomingBytes.asSharedFlow()

    /**
     * Checks run in order: mode, URL, already connected, in-flight guard; only a call that passes
     * all four opens a socket.
     */
    fun connect(fromReconnect: Boolean = false, resetRetry: Boolean = false) {
        // A fresh login starts from attempt 0, so the state goes to CONNECTING, not RECONNECTING.
        if (resetRetry) reconnectAttempts.set(0)
        val config = configRef.get()
        // A non-WS mode ends in SUSPENDED and no retry is scheduled.
        if (config.mode != LDConnectionMode.WS) {
            Logger.warn(
                TAG,
                CoroutineUtils.kv(
                    "LOGIN_FLOW",
                    "connect_skip",
                    "reason" to "mode_not_ws",
                    "mode" to config.mode
                ),
                null
            )
            connectionState.value = LDConnectionState.SUSPENDED
            return
        }
        val wsUrl = config.wsUrl.orEmpty()
        // A blank URL ends in FAILED with no retry, since nothing would change on a later attempt.
        if (wsUrl.isBlank()) {
            Logger.warn(
                TAG,
                CoroutineUtils.kv(
                    "LOGIN_FLOW",
                    "connect_fail",
                    "reason" to "empty_ws_url"
                ),
                null
            )
            connectionState.value = LDConnectionState.FAILED
            return
        }
        // Already connected is a no-op, even when resetRetry was just applied.
        if (isConnected()) {
            return
        }
        // A losing caller returns; if it came from a reconnect, the flag records it for the
        // connect already in flight.
        if (!connecting.compareAndSet(false, true)) {
            if (fromReconnect) {
                reconnectRequested.set(true)
            }
            return
        }
        // The winning call's fromReconnect replaces any older value of the flag.
        reconnectRequested.set(fromReconnect)
        manualDisconnect.set(false)
        // Example: after one scheduled retry reconnectAttempts is 1, so the state shown is
        // RECONNECTING.
        connectionState.value = if (reconnectAttempts.get() > 0) LDConnectionState.RECONNECTING
        else LDConnectionState.CONNECTING

        Logger.info(
            TAG,
            CoroutineUtils.kv(
                "LOGIN_FLOW",
                "connect_start",
                "wsUrl" to wsUrl.replace(Regex("://([^/?#]+)")) { "://***" },
                "reconnectAttempts" to reconnectAttempts.get()
            )
        )

        runCatching {
            // Request.Builder.url throws for a malformed URL, which lands in onFailure below as
            // FAILED.
            val request = Request.Builder().url(wsUrl).build()
            // The previous socket is cancelled, not closed gracefully; its later callbacks find a
            // different reference and are ignored.
            webSocketRef.getAndSet(null)?.cancel()
            // Held until the new socket is stored: its callbacks wait here (socketStored), so an early open or failure is not taken for a stale socket's.
            synchronized(webSocketRef) {
                webSocketRef.set(httpClient.newWebSocket(request, wsListener))
            }
        }.onFailure { cause ->
            connecting.set(false)
            connectionState.value = LDConnectionState.FAILED
            // A pending reconnect request suppresses the backoff retry here.
            val shouldReconnect = reconnectRequested.getAndSet(false)
            Logger.error(
                TAG,
                CoroutineUtils.kv(
                    "LOGIN_FLOW",
                    "connect_exception",
                    "wsUrl" to wsUrl.replace(Regex("://([^/?#]+)")) { "://***" },
                    "error" to CoroutineUtils.describeError(cause)
                ),
                cause
            )
            if (!manualDisconnect.get() && !shouldReconnect) {
                scheduleReconnect()
            }
        }
    }

    /**
     * manualDisconnect is set first so that scheduleReconnect and any callback running meanwhile
     * see it and do not start a new attempt.
     */
    override fun disconnect() {
        manualDisconnect.set(true)
        reconnectAttempts.set(0)
        reconnectJob.getAndSet(null)?.cancel()
        heartbeatJob.getAndSet(null)?.cancel()
        LDHeartbeatAwaiter.pendingProbes.clear()
        // A connect still in flight is dropped with its socket, whose callbacks are then stale: free the guard for the next connect.
        connecting.set(false)
        // The reference is cleared before close, so this socket's own onClosed is treated as stale
        // and the state is set here instead.
        webSocketRef.getAndSet(null)?.close(1000, "manual_disconnect")
        connectionState.value = LDConnectionState.DISCONNECTED
    }

    /**
     * Returns false at once when not connected; otherwise the awaiter is given a send action, and
     * the lambda records whether the ping was queued so the log can tell "timeout" (sent, no
     * acknowledgement) from "send_fail".
     */
    suspend fun probeHeartbeat(timeoutMs: Long): Boolean {
        if (!isConnected()) {
            Logger.info(
                TAG,
                CoroutineUtils.kv(
                    "HEARTBEAT_PROBE",
                    "skip",
                    "state" to connectionState.value,
                    "reason" to "not_connected"
                )
            )
            return false
        }
        Logger.info(
            TAG,
            CoroutineUtils.kv(
                "HEARTBEAT_PROBE",
                "start",
                "timeoutMs" to timeoutMs
            )
        )
        var sent = false
        val acknowledged = LDHeartbeatAwaiter.awaitProbe(timeoutMs) {
            sent = sendPayload(codec.buildPingMessage())
            sent
        }
        val outcome = when {
            acknowledged -> "ok"
            sent -> "timeout"
            else -> "send_fail"
        }
        Logger.info(
            TAG,
            CoroutineUtils.kv(
                "HEARTBEAT_PROBE",
                outcome,
                "timeoutMs" to timeoutMs
            )
        )
        return acknowledged
    }

    /**
     * The current state picks the path: terminal states connect directly, CONNECTED reconnects
     * only when forced or the socket is gone, and RECONNECTING skips the backoff wait.
     */
    fun requestReconnect(force: Boolean, reason: String) {
        when (connectionState.value) {
            LDConnectionState.FAILED,
            LDConnectionState.DISCONNECTED,
            LDConnectionState.IDLE -> {
                // resetRetry is not passed, so the backoff count carries over.
                connect(false)
                return
            }
            LDConnectionState.CONNECTED -> {
                // Without force a live socket is kept; a CONNECTED state with no socket reference
                // falls through and reconnects.
                if (!force && webSocketRef.get() != null) {
                    return
                }
                Logger.info(
                    TAG,
                    CoroutineUtils.kv(
                        "CONNECTION_RECOVERY",
                        "reconnect_now",
                        "reason" to reason,
                        "state" to connectionState.value
                    )
                )
                // Tears everything down before connecting: the old socket is cancelled so its
                // callbacks become stale, and connecting is cleared so the guard in connect lets
                // this call through.
                reconnectAttempts.set(0)
                reconnectJob.getAndSet(null)?.cancel()
                heartbeatJob.getAndSet(null)?.cancel()
                LDHeartbeatAwaiter.pendingProbes.clear()
                webSocketRef.getAndSet(null)?.cancel()
                connecting.set(false)
                manualDisconnect.set(false)
                connect(false)
                return
            }
            LDConnectionState.RECONNECTING -> {
                // A connect already in flight is left alone; otherwise the pending backoff timer
                // is cancelled and the attempt runs now.
                if (connecting.get()) {
                    return
                }
                reconnectJob.getAndSet(null)?.cancel()
                connect(false)
            }
            else -> return
        }
    }

    /**
     * Both must hold: the state alone can read CONNECTED for a moment after the reference was
     * cleared.
     */
    override fun isConnected(): Boolean =
        connectionState.value == LDConnectionState.CONNECTED && webSocketRef.get() != null

    /**
     * False when no socket is stored; OkHttp's send also returns false when the socket is closing
     * or its outgoing queue is full.
     */
    override fun sendPayload(payload: ByteArray): Boolean {
        val socket = webSocketRef.get() ?: return false
        return socket.send(payload.toByteString())
    }

    /**
     * Each call adds one attempt and waits base × multiplier^(attempts−1), capped at maxDelayMs,
     * plus random jitter in [0, jitterMs).
     */
    private fun scheduleReconnect() {
        if (manualDisconnect.get()) {
            return
        }
        reconnectJob.getAndSet(null)?.cancel()
        val attempts = reconnectAttempts.incrementAndGet()
        val config = configRef.get()
        // Example: base 1000 ms, multiplier 2, third attempt gives 1000 × 2² = 4000 ms, then the
        // cap applies.
        val baseDelay = (
            config.baseDelayMs * config.multiplier.pow((attempts - 1).coerceAtLeast(0))
            ).toLong().coerceAtMost(config.maxDelayMs)
        val jitterMs = config.jitterMs
        val jitter = if (jitterMs > 0L) Random.nextLong(0L, jitterMs) else 0L
        val finalDelayMs = baseDelay + jitter
        connectionState.value = LDConnectionState.RECONNECTING
        // When the delay ends the attempt counter is above 0, so connect shows RECONNECTING.
        reconnectJob.set(scope.launch {
            delay(finalDelayMs)
            connect(false)
        })
    }

    private fun handleSocketDisconnect(failed: Boolean, expectedSocket: WebSocket) {
        // Only the callback whose socket is still stored gets past here, and only once, since the
        // reference is cleared atomically.
        if (!webSocketRef.compareAndSet(expectedSocket, null)) {
            Logger.info(
                TAG,
                CoroutineUtils.kv(
                    "LOGIN_FLOW",
                    "ignore_stale_socket_disconnect",
                    "failed" to failed
                )
            )
            return
        }
        heartbeatJob.getAndSet(null)?.cancel()
        LDHeartbeatAwaiter.pendingProbes.clear()
        connecting.set(false)
        if (manualDisconnect.get()) {
            connectionState.value = LDConnectionState.DISCONNECTED
            return
        }
        LDSdkSessionCoordinator.refreshAuthState()
        connectionState.value = if (failed) LDConnectionState.FAILED else LDConnectionState.RECONNECTING
        // Consumes the request flag; a pending request means no timer is scheduled here.
        val reconnectPending = reconnectRequested.getAndSet(false)
        if (!reconnectPending) {
            scheduleReconnect()
        }
    }
}
