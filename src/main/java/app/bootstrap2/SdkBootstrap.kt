/*
 * Runs SDK startup in a fixed order. It resolves the network config, runs registered init tasks,
 * configures and launches the WebSocket long connection, then installs network and foreground
 * monitoring and starts connection recovery. Config preparation blocks the caller on
 * Dispatchers.Default; if it throws, the compiled config is used and COMPILED is logged as the
 * source. The chosen config goes into AppInfo.normalizedConfig before init tasks run, and into
 * LDWsLongConnectionManager.configRef before connect() is launched. Monitoring and recovery are
 * each behind a compare-and-set flag and are skipped on later calls while that flag stays set.
 */
package app.bootstrap2

import android.app.ActivityManager
import android.app.Application
import android.net.ConnectivityManager
import app.im.sdk.base.protocol.connection.ConnectionConfig
import app.connection.recovery.ConnectionRecovery
import connection.transport.ConnectionTransport
import connection.transport.ReceiverHolder
import app.sdk.core.impl.message.init.InitRegistry
import app.log.Logger
import app.net.config.RequestConfig
import com.talrorel.core.impl.network.session.AppInfo
import base.android.app.AppContext
import com.talrorel.core.impl.network.PrepareAndConfigurePrepareResult
import com.talrorel.core.impl.network.config.LDCompiledNetworkConfigProvider
import com.talrorel.core.impl.protocol.LDProtocolRuntime
import com.talrorel.core.impl.protocol.connection.LDConnectionMode
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Blocks the calling thread until config preparation finishes or fails.
 */
fun start() {
    Logger.info("LDSdkBootstrap", event("INIT_FLOW", "bootstrap_start"))
    val compiledNetworkConfig = LDCompiledNetworkConfigProvider.resolvedConfig
    val sdkConfig = ConfigHolder.config.get()
    val routerConfig = LDCompiledNetworkConfigProvider.routerConfig
    // A null or blank apiDomain falls back to the router's domain: " " trims to "", becomes null,
    // and routerConfig.requestDomain is used.
    val trimmedApiDomain = (sdkConfig.apiDomain ?: "").trim()
    val apiDomain = trimmedApiDomain.ifBlank { null }
    val requestDomain = apiDomain ?: routerConfig.requestDomain
    val requestPath = routerConfig.requestPath
    val channel = routerConfig.channel
    val requestSecret = routerConfig.requestSecret
    val responseSecret = routerConfig.responseSecret
    val aesKey = routerConfig.aesKey

    // runCatching turns any exception from preparing or invoking the result into a failure, so
    // startup continues with the compiled config.
    val resolvedResult = runCatching {
        runBlocking(Dispatchers.Default) {
            // The result object is built and then invoked. Its invocation is what yields the
            // prepared result.
            PrepareAndConfigurePrepareResult(
                compiledNetworkConfig,
                RequestConfig(
                    requestDomain = requestDomain,
                    requestPath = requestPath,
                    channel = channel,
                    requestSecret = requestSecret,
                    responseSecret = responseSecret,
                    aesKey = aesKey,
                ),
            )()
        }
    }

    val exception = resolvedResult.exceptionOrNull()

    // On failure the prepared result is null, so both the config and the source below fall back.
    val prepareResult = if (exception != null) {
        Logger.error("LDSdkBootstrap", event("NETWORK_CONFIG", "prepare_fallback_compiled", Pair("error", stackTraceOf(exception))), exception)
        null
    } else {
        resolvedResult.getOrNull()
    }

    val preparedConfig = prepareResult?.config
    // A successful result with a null config also falls back to the compiled config.
    val resolvedNormalizedConfig = preparedConfig ?: compiledNetworkConfig
    AppInfo.normalizedConfig.set(resolvedNormalizedConfig)
    val appBaseUrl = resolvedNormalizedConfig.baseUrl
    val trimmedBaseUrl = appBaseUrl.trim()
    val baseUrlLabel = if (trimmedBaseUrl.isEmpty()) {
        "<empty>"
    } else {
        val host = trimmedBaseUrl.substringAfter("://", trimmedBaseUrl).substringBefore("/")

        val hostLabel = host.substringBefore(".")
        hostLabel.ifBlank { host }
    }

    val configSource = prepareResult?.source ?: "COMPILED"
    Logger.info("LDSdkBootstrap", event("NETWORK_CONFIG", "ready", Pair("baseUrl", baseUrlLabel), Pair("businessType", resolvedNormalizedConfig.businessType), Pair("channel", resolvedNormalizedConfig.channel), Pair("source", configSource)))
    // Init tasks run on every call, after normalizedConfig is set, so they can read it.
    InitRegistry.tasks.forEach { 
        it.onSdkInit()
    }

    Logger.info("LDSdkBootstrap", event("INIT_FLOW", "persistence_ready"))
    val connectionMode = LDConnectionMode.WS

    val trimmedWsUrl = resolvedNormalizedConfig.wsUrl?.trim()
    val wsUrlText = trimmedWsUrl.orEmpty()
    val nonEmptyWsUrl = wsUrlText.ifEmpty { null as String? }
    val wsUrl = nonEmptyWsUrl?.let { 
        val schemedUrl = if (nonEmptyWsUrl.contains("://")) {
            nonEmptyWsUrl
        } else {
            "wss://$nonEmptyWsUrl"
        }

        val wsPort = resolvedNormalizedConfig.wsPort
        if (wsPort != null) {
            val schemeIndex = schemedUrl.indexOf("://")
            if (schemeIndex >= 0) {
                val authorityStart = schemeIndex + 3
                val schemePart = schemedUrl.substring(0, authorityStart)
                val remainder = schemedUrl.substring(authorityStart)
                val hostEnd = remainder.indexOfFirst { 
                    it == '/' || it == '?' || it == '#'
                }

                val hostPart = if (hostEnd >= 0) {
                    remainder.substring(0, hostEnd)
                } else {
                    remainder
                }

                val suffix = if (hostEnd >= 0) {
                    remainder.substring(hostEnd)
                } else {
                    ""
                }

                // Insert the configured port only when the host does not already carry one
                if (!hostPart.contains(':')) {
                    return@let "$schemePart$hostPart:$wsPort$suffix"
                }
                schemedUrl
            } else {
                schemedUrl
            }
        } else {
            schemedUrl
        }
    }

    val connectTimeoutMs = resolvedNormalizedConfig.connectTimeoutMs
    val readTimeoutMs = resolvedNormalizedConfig.readTimeoutMs
    val writeTimeoutMs = resolvedNormalizedConfig.writeTimeoutMs
    val backoffFactor = resolvedNormalizedConfig.backoffFactor
    val maxRetries = resolvedNormalizedConfig.maxRetries

    val connectionConfig = ConnectionConfig(
        mode = connectionMode,
        wsUrl = wsUrl,
        connectTimeoutMs = connectTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        writeTimeoutMs = writeTimeoutMs,
        multiplier = backoffFactor,
        maxRetries = maxRetries,
    )

    // The connection config is stored before the runtime starts, so connect() reads this config.
    LDWsLongConnectionManager.configRef.set(connectionConfig)
    // The transport, the incoming manager and connect() are set up only when the runtime start
    // reports true.
    if (LDProtocolRuntime.start()) {
        ReceiverHolder.transport = ConnectionTransport
        val manager = LDProtocolRuntime.incomingManager.value
        // The closed flag flips once, so manager.start() is launched at most once.
        if (manager.closed.compareAndSet(false, true)) {
            // Undispatched: listening to the connection's bytes before connect() is launched.
            manager.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                manager.start()
            }
        }
        // connect() is launched and not awaited, so bootstrap carries on while the socket
        // connects.
        LDProtocolRuntime.scope.launch { 
            LDWsLongConnectionManager.connect()
        }
    }

    // The flag is set even when the context is not an Application, so in that case monitoring is
    // never installed on later calls either.
    if (NetworkMonitor.started.compareAndSet(false, true)) {
        val applicationContext = AppContext.getContext().applicationContext
        val application = applicationContext as? Application
        if (application != null) {
            val activityService = application.getSystemService("activity")
            val activityManager = activityService as? ActivityManager
            val isForeground = if (activityManager != null) {
                val processInfo = ActivityManager.RunningAppProcessInfo()
                // getMyMemoryState fills in the importance. Lower values mean more important, and
                // 100 matches IMPORTANCE_FOREGROUND, so values up to 100 count as foreground.
                ActivityManager.getMyMemoryState(processInfo)

                val importance = processInfo.importance
                val foregroundImportance = 100
                importance <= foregroundImportance
            } else {
                false
            }

            // The state is seeded from the current foreground check, because the tracker only sees
            // lifecycle events after it is registered.
            NetworkStateHolder.stateFlow.value = NetworkState(
                isConnected = isForeground,
                hasConnected = isForeground,
            )

            // The tracker's counters start from whatever NetworkMonitor holds. Activities already
            // running are not counted.
            application.registerActivityLifecycleCallbacks(ActivityTracker())
            val connectivityService = application.getSystemService("connectivity")
            val connectivityManager = connectivityService as? ConnectivityManager
            if (connectivityManager != null) {
                // The current state is published before the callback is registered, so the holder
                // has a value before the first network event.
                val snapshotInfo = NetworkMonitor.currentSnapshot(connectivityManager)
                NetworkStateHolder.publishSnapshot(snapshotInfo)
                Logger.info(
                    "LDSdkEnvironmentMonitor",
                    event(
                        "NETWORK_MONITOR",
                        "install",
                        Pair("available", snapshotInfo.available),
                        Pair("transport", snapshotInfo.transport),
                        Pair("validated", snapshotInfo.validated),
                        Pair("metered", snapshotInfo.metered),
                        Pair("quality", snapshotInfo.quality),
                        Pair("downKbps", snapshotInfo.downKbps),
                        Pair("upKbps", snapshotInfo.upKbps),
                    ),
                )
                val callback = NetworkMonitorCallback(connectivityManager)

                // A registration failure is only logged. The snapshot published above stays as the
                // state until something else updates it.
                val registerResult = runCatching { 
                    connectivityManager.registerDefaultNetworkCallback(callback)
                }

                val registerError = registerResult.exceptionOrNull()

                if (registerError != null) {
                    Logger.error("LDSdkEnvironmentMonitor", event("NETWORK_MONITOR", "register_fail", Pair("error", stackTraceOf(registerError))), registerError)
                }
            }
        }
    }

    // Recovery is launched once and not awaited.
    if (ConnectionRecovery.recoveryInProgress.compareAndSet(false, true)) {
        ConnectionRecovery.scope.launch { 
            ConnectionRecovery.start()
        }
    }

    // This is logged once all launches are queued; the connection and recovery may still be
    // running.
    Logger.info("LDSdkBootstrap", event("INIT_FLOW", "bootstrap_done"))
}
