/*
 * Routes command protocol events into per-user command storage through two unbounded channels, one
 * for realtime commands and one for history command batches, each consumed by a coroutine started
 * once in onSdkInit. onProtocolEvent tags an event with the session user. If that user is not yet
 * current, the event is buffered in HistoryCommandBuffer and replayed in order once the session
 * coordinator reports readiness. While a user's history barrier is anything but IDLE, realtime
 * commands for that user wait in a per-user queue until drainPendingRealtimeCommands replays it
 * and lifts the barrier.
 */
package com.talrorel.core.impl.chat.runtime

import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import lib.im.sdk.core.chat.history.HistoryCommandBuffer
import app.log.Logger
import com.talrorel.core.impl.protocol.handler.InitTask
import app.sdk.core.impl.message.init.UserEvent as UserCommand
import com.talrorel.core.impl.protocol.model.OutgoingMessage
import app.store.state.MessageStorageRegistry
import app.support.mapping.decodeEnvelope
import com.talrorel.core.impl.protocol.model.LDProtoBodyKind
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object LDProtoCommandEventManager : InitTask {
    /**
     * SupervisorJob keeps a failure in one consumer coroutine from cancelling the other.
     */
    private val scope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * Unlimited capacity lets trySend succeed without suspending as long as the channel is open,
     * and nothing here closes either channel.
     */
    private val realtimeCommands = Channel<UserCommand>(Channel.UNLIMITED)
    private val historyCommands = Channel<UserCommand>(Channel.UNLIMITED)
    private val initialized = AtomicBoolean(false)
    private val lock = Any()
    /**
     * A missing entry counts as IDLE when routing; the entry is removed once a drain finds the
     * user's queue empty.
     */
    private val historyBarrierStates =
        ConcurrentHashMap<String, HistoryBarrierState>()
    /**
     * Read and written only inside synchronized(lock), together with historyBarrierStates, so
     * queueing and draining see one consistent state.
     */
    private val pendingCommandsByUser =
        ConcurrentHashMap<String, java.util.ArrayDeque<UserCommand>>()

    override fun onSdkInit() {
        // Later calls return here, so each channel gets exactly one consumer.
        if (!initialized.compareAndSet(false, true)) return
        realtimeCommands.also { publisher ->
            scope.launch {
                for (command in publisher) {
                    // The user is checked again at consume time because the current user may have
                    // changed since the command was sent, and such commands are dropped.
                    if (!isCurrentUser(command.userId)) continue
                    command.dispatchCommand()
                }
            }.also { job ->
                job.invokeOnCompletion {
                }
            }
        }
        historyCommands.also { publisher ->
            scope.launch {
                for (userCommand in publisher) {
                    if (!isCurrentUser(userCommand.userId)) continue
                    userCommand.applyHistoryCommandPayload()
                }
            }.also { job ->
                job.invokeOnCompletion {
                }
            }
        }
    }

    override fun accepts(event: OutgoingMessage): Boolean {
        return event.type == LDProtocolEventType.COMMAND
    }

    override fun onProtocolEvent(event: OutgoingMessage) {
        // With no session user, the event is dropped.
        val userId = LDSdkSessionCoordinator.getSessionUserId() ?: return
        val userCommand = UserCommand(
            userId = userId,
            event = event
        )
        if (LDSdkSessionCoordinator.isCurrentUser(userId)) {
            userCommand.routeRealtimeCommand()
            return
        }

        // The session is not ready for this user yet, so the event is buffered.
        synchronized(HistoryCommandBuffer) {
            HistoryCommandBuffer.pendingEvents.getOrPut(userId) {
                ArrayDeque()
            }.addLast(event)
        }

        // Only the first buffered user registers a readiness callback.
        val firstPending = synchronized(HistoryCommandBuffer) {
            HistoryCommandBuffer.pendingUsers.add(userId)
        }
        if (!firstPending) return
        LDSdkSessionCoordinator.runWhenReady(userId) {
            // The commands buffered meanwhile are routed now, in arrival order. The pending mark is
            // cleared even when another user is current by then, so a later event registers again.
            val events = synchronized(HistoryCommandBuffer) {
                HistoryCommandBuffer.pendingUsers.remove(userId)
                HistoryCommandBuffer.pendingEvents.remove(userId)
            }
            // Events taken after the user stopped being current are discarded, not re-buffered.
            if (!LDSdkSessionCoordinator.isCurrentUser(userId)) return@runWhenReady
            events?.forEach { UserCommand(userId, it).routeRealtimeCommand() }
        }
    }

    /**
     * Both coordinator checks must agree before a command is stored.
     */
    fun isCurrentUser(userId: String): Boolean {
        return LDSdkSessionCoordinator.isCurrentUser(userId) &&
                LDSdkSessionCoordinator.getCurrentUserId() == userId
    }

    fun UserCommand.routeRealtimeCommand() {
        // A payload that does not decode is dropped without routing.
        val envelope = decodeEnvelope(event.payload) ?: return
        when (envelope.kind) {
            // History batches skip the barrier and go to the history consumer.
            LDProtoBodyKind.HISTORY_COMMAND_REC -> envelope.message.historyCommands.also {
                historyCommands.trySend(this)
            }

            LDProtoBodyKind.COMMAND_REC -> {
                // While a history sync is running for the user, realtime commands are held back.
                val queued = synchronized(lock) {
                    // Example: with no entry the state is IDLE and the command goes straight to
                    // the channel; under SYNCING or DRAINING it is appended, and a third held
                    // command logs size=3.
                    val state = historyBarrierStates[userId] ?: HistoryBarrierState.IDLE
                    if (state == HistoryBarrierState.IDLE) {
                        false
                    } else {
                        pendingCommandsByUser.getOrPut(userId) {
                            java.util.ArrayDeque()
                        }.also { queue ->
                            queue.addLast(this)
                            Logger.debug(
                                "ProtoCmdEventMgr",
                                "realtime command queued during history sync userId=$userId state=$state size=${queue.size}"
                            )
                        }
                        true
                    }
                }
                if (queued) return
                realtimeCommands.trySend(this)
            }

            else -> realtimeCommands.trySend(this)
        }
    }

    /**
     * Decodes the payload again, skips it if undecodable, and then stores it the same way as a
     * realtime command.
     */
    suspend fun UserCommand.applyHistoryCommandPayload() {
        val envelope = decodeEnvelope(event.payload) ?: return
        envelope.message.historyCommands
        dispatchCommand()
    }

    suspend fun drainPendingRealtimeCommands(userId: String) {
        // No entry means there is no barrier, and DRAINING means another call is already draining;
        // any other state is switched to DRAINING so that only this caller drains.
        val shouldDrain = synchronized(lock) {
            val state = historyBarrierStates[userId]
            if (state == null || state == HistoryBarrierState.DRAINING) {
                false
            } else {
                historyBarrierStates[userId] = HistoryBarrierState.DRAINING
                Logger.debug(
                    "ProtoCmdEventMgr",
                    "history command barrier draining userId=$userId"
                )
                true
            }
        }
        if (!shouldDrain) return

        // Commands queued while draining are picked up by the next round; an empty queue lifts the barrier.
        while (true) {
            val commands = synchronized(lock) {
                val queue = pendingCommandsByUser[userId]
                if (queue == null || queue.isEmpty()) {
                    pendingCommandsByUser.remove(userId)
                    historyBarrierStates.remove(userId)
                    Logger.debug(
                        "ProtoCmdEventMgr",
                        "history command barrier cleared userId=$userId"
                    )
                    null
                } else {
                    // The queue is copied out under the lock because dispatchCommand suspends, and
                    // a suspension point cannot sit inside synchronized.
                    mutableListOf<UserCommand>().apply {
                        while (queue.isNotEmpty()) {
                            add(queue.removeFirst())
                        }
                    }
                }
            } ?: return

            // Each batch is dispatched in arrival order, and commands for a user who is no longer
            // current are skipped.
            for (userCommand in commands) {
                if (!isCurrentUser(userCommand.userId)) continue
                userCommand.dispatchCommand()
            }
        }
    }

    suspend fun UserCommand.dispatchCommand() {
        // The whole raw payload goes to the command store of the bundle for the command's user.
        MessageStorageRegistry.getOrCreateBundle(userId).commandStore
            .consumePayload(event.payload)
    }

    /**
     * An IDLE state lets realtime COMMAND_REC commands through, while SYNCING and DRAINING hold
     * them in pendingCommandsByUser.
     */
    enum class HistoryBarrierState {
        IDLE,
        SYNCING,
        DRAINING
    }
}
