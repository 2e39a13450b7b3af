/*
 * Runs one process-wide collector that routes every message from LDIncomingMessageManager and then
 * republishes it on incomingEvents. For each message it first releases all pending heartbeat
 * waiters when the message is a heartbeat. It then hands the message to the first InitRegistry
 * task that accepts it, and turns KICK and LOGIN frames into AppEvents on EventChannel. The event
 * type is chosen from the logout and login state held in LDProtocolAuthAwaiter.
 */
package com.talrorel.core.impl.protocol

import com.talrorel.core.common.event.AppEvent
import app.events.EventChannel
import app.sdk.core.impl.events.toSdkError
import app.sdk.core.impl.message.init.InitRegistry
import com.talrorel.core.impl.protocol.model.OutgoingMessage
import com.talrorel.core.impl.protocol.receive.LDIncomingMessageManager
import app.helper.base.parseFrame
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.event.LDSdkEventReason
import com.talrorel.core.common.event.LDSdkEventType
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import com.talrorel.core.impl.protocol.receive.LDHeartbeatAwaiter
import com.talrorel.core.impl.protocol.receive.LDProtocolAuthAwaiter
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal object LDProtocolRuntime {

    /**
     * The SupervisorJob keeps a failing child coroutine from cancelling the others launched in
     * this shared scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val started = AtomicBoolean(false)
    /**
     * The manager is created on the first read of value, which happens when the collector in
     * start() subscribes.
     */
    val incomingManager = lazy {
        LDIncomingMessageManager()
    }

    /**
     * With replay 0, subscribers see only messages emitted after they subscribe. The extra buffer
     * of 64 lets emit continue past slow subscribers until 64 messages are pending.
     */
    val incomingEvents = MutableSharedFlow<OutgoingMessage>(
        replay = 0,
        extraBufferCapacity = 64,
    )

    /** Starts the routing collector once; true for the call that started it (app.bootstrap2.start() then connects). */
    fun start(): Boolean {
        // The flag is never cleared in this object, so only the first call in the process starts
        // the collector.
        if (!started.compareAndSet(false, true)) {
            return false
        }
        // Undispatched: subscribed before start() returns and the first connection is launched.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The collection runs for as long as the scope lives, and each message is fully routed
            // before the next one is taken.
            incomingManager.value.events.asSharedFlow().collect { event ->
                if (event.type == LDProtocolEventType.HEARTBEAT) {
                    // One heartbeat completes every pending waiter at once; removing each completed
                    // waiter keeps the next heartbeat from completing it again.
                    LDHeartbeatAwaiter.pendingProbes.keys.toList().forEach { key ->
                        LDHeartbeatAwaiter.pendingProbes.remove(key)?.complete(Unit)
                    }
                }
                // Only the first matching task receives the message. Tasks later in the registry
                // that would also accept it are skipped.
                InitRegistry.tasks.find { it.accepts(event) }?.onProtocolEvent(event)
                // Only KICK and LOGIN messages produce AppEvents; all other types fall through to
                // republishing.
                when (event.type) {
                    LDProtocolEventType.KICK -> {
                        // If the frame cannot be parsed, nothing is published, but the message is
                        // still re-emitted below.
                        parseFrame(event.payload)?.let { frame ->
                            val message = frame.body.logoutResponse.message.takeIf { it.isNotBlank() }
                            // A header code of 0 is reported as no code.
                            val code = frame.body.header.code.takeIf { it != 0 }
                            // A kick that arrives while a logout is in progress is reported as a
                            // failed logout instead of a forced sign-out.
                            if (LDProtocolAuthAwaiter.loggingOut.get()) {
                                EventChannel.publish(
                                    AppEvent(
                                        type = LDSdkEventType.LOGOUT_FAILED,
                                        code = code,
                                        message = message,
                                        failure = LDSdkError.LOGOUT_FAILED.toSdkError(code, message),
                                        handled = false,
                                    ),
                                )
                            } else {
                                // Auth state is refreshed before the kick is announced as
                                // AUTH_EXPIRED with reason AUTH_KICKED.
                                LDSdkSessionCoordinator.refreshAuthState()
                                EventChannel.publish(
                                    AppEvent(
                                        type = LDSdkEventType.AUTH_EXPIRED,
                                        code = code,
                                        message = message,
                                        failure = LDSdkError.AUTH_NOT_ONLINE.toSdkError(code, message),
                                        reason = LDSdkEventReason.AUTH_KICKED,
                                        handled = false,
                                    ),
                                )
                            }
                        }
                    }
                    LDProtocolEventType.LOGIN -> {
                        parseFrame(event.payload)?.let { frame ->
                            val code = frame.body.header.code.takeIf { it != 0 }
                            val text = "".takeIf { it.isNotBlank() }
                            // A pending login deferred means a login call is waiting, so this
                            // frame is reported to it as LOGIN_FAILED.
                            if (LDProtocolAuthAwaiter.loginDeferred.get() != null) {
                                EventChannel.publish(
                                    AppEvent(
                                        type = LDSdkEventType.LOGIN_FAILED,
                                        code = code,
                                        message = text,
                                        failure = LDSdkError.LOGIN_FAILED.toSdkError(code, text),
                                        handled = false,
                                    ),
                                )
                            } else {
                                // With no login pending, the LOGIN frame is treated as an
                                // invalidated session and published as AUTH_EXPIRED with reason
                                // AUTH_INVALID.
                                LDSdkSessionCoordinator.refreshAuthState()
                                EventChannel.publish(
                                    AppEvent(
                                        type = LDSdkEventType.AUTH_EXPIRED,
                                        code = code,
                                        message = text,
                                        failure = LDSdkError.LOGIN_FAILED.toSdkError(code, text),
                                        reason = LDSdkEventReason.AUTH_INVALID,
                                        handled = false,
                                    ),
                                )
                            }
                        }
                    }
                    else -> Unit
                }
                // Every message, including heartbeats and the auth frames handled above, is
                // re-emitted after routing. When the buffer is full and a subscriber lags, this
                // call suspends and stalls routing of later messages.
                incomingEvents.emit(event)
            }
        }
        // Returning true tells the caller that this call started the collector, and that it is
        // already subscribed.
        return true
    }
}
