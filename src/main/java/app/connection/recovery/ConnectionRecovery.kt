/*
 * Decides how to restore the long connection once a user token is present, branching on the
 * ordinal of the connection manager's current state. Depending on that state and the isActive flag
 * it requests a reconnect at once, does nothing, or first probes the heartbeat. The atomic fields
 * and the coroutine scope are shared process-wide state kept on this object.
 */
package app.connection.recovery

import app.log.Logger
import app.log.buildLogMessage
import com.talrorel.core.impl.network.session.AppInfo
import com.talrorel.core.impl.connection.observeRecoveryReadiness
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object ConnectionRecovery {
    val recoveryInProgress = AtomicBoolean(false)

    val lastAttemptTime = AtomicLong(0)

    val lastSuccessTime = AtomicLong(0)

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings,
     * and work runs on the Default dispatcher.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * States 0, 3, 4 and 5 reconnect in every case, with a reason text that depends on isActive.
     * State 1 reconnects only for an active caller. State 2 stops for an inactive caller, and an
     * active caller falls through to the heartbeat probe.
     */
    suspend fun attemptRecovery(isActive: Boolean) {
        val userId = AppInfo.token()?.trim().orEmpty()
        if (userId.isEmpty()) return
        val manager = LDWsLongConnectionManager
        // Branches follow the declaration order of LDConnectionState
        when (manager.observeState().value.ordinal) {
            0, 3, 4, 5 -> {
                manager.requestReconnect(isActive, if (isActive) "active_after_reconnecting" else "runtime_ready")
                return
            }
            1 -> {
                if (isActive) manager.requestReconnect(true, "active_after_connecting")
                return
            }
            2 -> if (!isActive) return
            else -> return
        }
        // A failed probe within 3000 gives true, and only then is an active reconnect requested.
        val shouldReconnect = !manager.probeHeartbeat(3000)
        Logger.info(
            "SdkConnectionRecovery",
            buildLogMessage("CONNECTION_RECOVERY", "heartbeat_probe_result", "shouldReconnect" to shouldReconnect),
        )
        if (shouldReconnect) LDWsLongConnectionManager.requestReconnect(true, "active_after_inactive")
    }

    /** The recovery loop: watches foreground, activity and network, and recovers the connection. */
    suspend fun start() = observeRecoveryReadiness()

    data class RuntimeReadiness(
        val isForeground: Boolean,
        val isActive: Boolean,
        val isNetworkAvailable: Boolean,
    )
}
