/*
 * Starts and keeps alive a set of background collectors that log session changes and relay network
 * and push events to session sync support and the domain event bus. The session state is built by
 * joining the coordinator's auth state with its ready user id. ensureStarted launches every
 * collector in the shared runtime scope, guarded by an atomic flag. The flag is cleared when that
 * job ends, so the next call starts the collectors again.
 */
package com.talrorel.core.impl.client

import app.sdk.base.model.session.SessionState
import app.bootstrap2.NetworkStateHolder
import app.events.EventChannel
import com.talrorel.core.common.session.LDSessionStatus
import com.talrorel.core.impl.event.LDDomainEventBus
import com.talrorel.core.impl.session.LDSdkAuthState
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

object LDRuntimeEventService {
    /**
     * True while the collector job launched by ensureStarted is alive; invokeOnCompletion clears
     * it.
     */
    private val started = AtomicBoolean(false)

    /**
     * The flow keeps its upstream alive for 5 seconds after the last collector leaves, and reads
     * as NONE with a null user id until the first combined value arrives.
     */
    private val sessionStateFlow: StateFlow<SessionState>
            by lazy {
                combine(
                    LDSdkSessionCoordinator.authState,
                    LDSdkSessionCoordinator.observeReadyUserId()
                ) { state, userId ->
                    SessionState(
                        status = when (state) {
                            LDSdkAuthState.NONE -> LDSessionStatus.NONE
                            LDSdkAuthState.LOCAL_READY -> LDSessionStatus.LOCAL_READY
                            LDSdkAuthState.AUTHENTICATING -> LDSessionStatus.AUTHENTICATING
                            LDSdkAuthState.ONLINE -> LDSessionStatus.ONLINE
                        },
                        userId = userId
                    )
                }.distinctUntilChanged().stateIn(
                    scope = LDRuntimeServiceScope.getScope(),
                    started = SharingStarted.WhileSubscribed(5_000),
                    initialValue = SessionState(
                        status = LDSessionStatus.NONE,
                        userId = null
                    )
                )
            }

    fun ensureStarted() {
        // compareAndSet lets only the first of several concurrent callers launch collectors; the
        // rest return at once.
        if (!started.compareAndSet(false, true)) {
            return
        }
        LDRuntimeServiceScope.getScope().launch {
            // The four collectors share one scope, so a failure in any of them cancels the others
            // and ends the outer job.
            coroutineScope {
                launch {
                    sessionStateFlow.collect { state ->
                        trackSessionStateLog(state)
                    }
                }
                launch {
                    NetworkStateHolder.observeConnected().collect { connected ->
                        debugLog("network.flow: connected=$connected")
                        LDSessionSyncSupport.onNetworkChanged(connected)
                    }
                }
                launch {
                    ensureStarted()
                    EventChannel.eventFlow.collect { event ->
                        debugLog("push.dispatch: $event")
                        // Session sync sees each push before the domain bus republishes it.
                        LDSessionSyncSupport.onPushEvent(event)
                        LDDomainEventBus.emitPush(event)
                    }
                }
                launch {
                    LDDomainEventBus.domainEventFlow.collect { event ->
                        debugLog("event.publish: $event")
                    }
                }
            }
        }.invokeOnCompletion {
            // Runs on normal end, cancellation or failure alike, so a later ensureStarted call can
            // relaunch the collectors.
            started.set(false)
        }
    }
}
