/*
 * Routes notification protocol events into two pipelines, realtime and history, and applies them
 * to a user's notification store and contact repository. onProtocolEvent enqueues events for the
 * current user straight away. For any other user it parks them until the session coordinator
 * reports that user ready, then replays them in arrival order. enqueueRealtimeNotification decodes
 * each envelope to pick a channel, and it holds realtime items while that user has a history
 * barrier; drainPendingRealtimeNotifications later releases them and clears the barrier. The
 * channel consumers start only in onSdkInit, and they drop events for a user who is no longer
 * current.
 */
package com.talrorel.core.impl.contact.runtime

import app.im.core.sdk.gate.pending.PendingUserQueues
import app.log.Logger
import com.talrorel.core.impl.protocol.handler.InitTask
import app.sdk.core.impl.message.init.UserEvent
import com.talrorel.core.impl.protocol.model.OutgoingMessage
import app.support.mapping.decodeEnvelope
import app.store.state.MessageStorageRegistry
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationBody as Notification
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationType
import com.talrorel.core.impl.contact.LDUserProfileManagerImpl
import com.talrorel.core.impl.network.model.friend.LDFriendStatus
import com.talrorel.core.impl.storage.message.provider.LDMessageStorageBundle
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object LDProtoNotificationEventManager : InitTask {
    /**
     * A missing entry counts as IDLE, and realtime events then pass straight through; SYNCING or
     * DRAINING makes them wait in pendingRealtimeByUserId.
     */
    enum class HistoryBarrierState {
        IDLE,
        SYNCING,
        DRAINING
    }

    private val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    /**
     * Both channels have capacity Int.MAX_VALUE, which makes them unlimited, so trySend does not
     * fail for lack of room, and events sent before onSdkInit wait until the consumers start.
     */
    private val realtimeQueue = Channel<UserEvent>(Int.MAX_VALUE)
    private val historyQueue = Channel<UserEvent>(Int.MAX_VALUE)
    private val sdkInitialized = AtomicBoolean(false)
    /**
     * Guards both barrier maps together, so checking the state and appending to a user's pending
     * queue happen as one step against the drain loop.
     */
    private val historyBarrierLock = Any()
    private val historyBarrierStateByUserId = ConcurrentHashMap<String, HistoryBarrierState>()
    private val pendingRealtimeByUserId = ConcurrentHashMap<String, java.util.ArrayDeque<UserEvent>>()

    override fun accepts(event: OutgoingMessage): Boolean {
        return event.type == LDProtocolEventType.NOTIFICATION
    }

    override fun onSdkInit() {
        // The compareAndSet lets only the first call launch the consumers, so repeated init never
        // gives a channel two readers.
        if (!sdkInitialized.compareAndSet(false, true)) return

        scope.launch {
            for (event in realtimeQueue) {
                if (isCurrentUser(event.userId)) {
                    try {
                        dispatchEnvelope(event)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the loop stops with its scope; any other
                        // failure is logged and the loop moves on to the next event.
                        throw e
                    } catch (e: Exception) {
                        Logger.debug("ProtoNotiEventMgr", "realtime notification dispatch failed userId=${event.userId} error=$e")
                    }
                }
            }
        }.invokeOnCompletion { }

        scope.launch {
            for (event in historyQueue) {
                if (isCurrentUser(event.userId)) {
                    try {
                        applyHistoryNotificationPayload(event)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Logger.debug("ProtoNotiEventMgr", "history notification dispatch failed userId=${event.userId} error=$e")
                    }
                }
            }
        }.invokeOnCompletion { }
    }

    override fun onProtocolEvent(event: OutgoingMessage) {
        // Without a session user id, the event is dropped.
        val userId = LDSdkSessionCoordinator.getSessionUserId() ?: return

        val userEvent = UserEvent(userId, event)
        if (LDSdkSessionCoordinator.isCurrentUser(userId)) {
            enqueueRealtimeNotification(userEvent)
        } else {
            synchronized(PendingUserQueues) {
                PendingUserQueues.queues
                    .getOrPut(userId) { ArrayDeque() }
                    .addLast(event)
            }
            // The add returns true only for a user not yet registered, so runWhenReady is
            // registered once per waiting user, even when many events arrive.
            val shouldRegister = synchronized(PendingUserQueues) {
                PendingUserQueues.userIds.add(userId)
            }
            if (!shouldRegister) return
            LDSdkSessionCoordinator.runWhenReady(userId) {
                // Removing the id and the queue in one lock lets a later event for this user
                // register a fresh callback, instead of landing in a queue nobody reads.
                val pending = synchronized(PendingUserQueues) {
                    PendingUserQueues.userIds.remove(userId)
                    PendingUserQueues.queues.remove(userId)
                }
                pending?.forEach { enqueueRealtimeNotification(UserEvent(userId, it)) }
            }
        }
    }

    private suspend fun applyHistoryNotificationPayload(event: UserEvent) {
        // Envelopes that fail to decode are skipped here; dispatchEnvelope decodes the payload
        // again itself.
        decodeEnvelope(event.event.payload) ?: return
        dispatchEnvelope(event)
    }

    suspend fun dispatchEnvelope(event: UserEvent) {
        // The bundle is fetched before decoding, so it is created even when the payload later
        // fails to decode.
        val bundle = MessageStorageRegistry.getOrCreateBundle(event.userId)
        val store = bundle.notificationStore
        val envelope = decodeEnvelope(event.event.payload) ?: return
        val wrapper = envelope.message
        // 15: realtime notification, 16: history notifications
        when (envelope.type.ordinal) {
            15 -> {
                // Any other body case falls back to the default instance, so the store still
                // receives a notification object.
                val payload = if (wrapper.bodyCase.number == 3001) {
                    wrapper.notifyRec
                } else {
                    Notification.getDefaultInstance()
                }
                store.consumeRealtimeNotification(payload)
                applyFriendRelationHints(bundle, event.userId, listOf(payload))
            }

            16 -> {
                val payload = wrapper.historyNotifications
                store.consumeHistory(payload)
                applyFriendRelationHints(bundle, event.userId, payload.notificationsList)
            }

            else -> Unit
        }
    }

    /**
     * An accept makes its other party a friend (his profile queued when missing, as for synced friends) and a
     * removal removes him from the friend list.
     */
    private suspend fun applyFriendRelationHints(bundle: LDMessageStorageBundle, ownerId: String, notifications: List<Notification>) {
        notifications.forEach { notification ->
            val status = when (notification.notificationType) {
                NotificationType.FRIEND_ACCEPT -> LDFriendStatus.Normal
                NotificationType.FRIEND_REMOVE -> LDFriendStatus.Deleted
                else -> return@forEach
            }
            // Takes the notification's userId unless that is the owner, and otherwise the
            // operatorId; for owner "A", userId "A" and operatorId "B", friendId is "B".
            val friendId = notification.userId.takeIf { it != ownerId } ?: notification.operatorId
            bundle.contactRepository.applyFriendRelationNotificationHint(friendId, status, notification.createdAt)
            if (status == LDFriendStatus.Normal) {
                // The failure is swallowed, so the rest of the list is still applied.
                runCatching { LDUserProfileManagerImpl.enqueueMissingUserProfileSync(ownerId, listOf(friendId)) }
            }
        }
    }

    fun enqueueRealtimeNotification(event: UserEvent) {
        val envelope = decodeEnvelope(event.event.payload) ?: return
        when (envelope.type.ordinal) {
            15 -> {
                // This decides inside the lock whether a barrier is active; the send to the
                // channel happens after the lock is released.
                val shouldEnqueue = synchronized(historyBarrierLock) {
                    val state =
                        historyBarrierStateByUserId[event.userId] ?: HistoryBarrierState.IDLE
                    if (state == HistoryBarrierState.IDLE) {
                        return@synchronized false
                    }
                    val queue = pendingRealtimeByUserId.getOrPut(event.userId) { java.util.ArrayDeque() }
                    queue.addLast(event)
                    Logger.debug(
                        "ProtoNotiEventMgr",
                        "realtime notification queued during history sync userId=${event.userId} state=$state size=${queue.size}"
                    )
                    true
                }
                if (!shouldEnqueue) {
                    realtimeQueue.trySend(event)
                }
            }

            16 ->
                historyQueue.trySend(event)

            else -> realtimeQueue.trySend(event)
        }
    }

    /**
     * Releases the realtime events held behind a user's history barrier, dispatching them in
     * order, and then removes the barrier.
     */
    suspend fun drainPendingRealtimeNotifications(userId: String) {
        val shouldDrain = synchronized(historyBarrierLock) {
            // With no barrier entry there is nothing to drain; a second caller during DRAINING
            // also returns, so only one loop drains a user.
            val state = historyBarrierStateByUserId[userId] ?: return@synchronized false
            if (state == HistoryBarrierState.DRAINING) {
                return@synchronized false
            }
            historyBarrierStateByUserId[userId] = HistoryBarrierState.DRAINING
            Logger.debug(
                "ProtoNotiEventMgr",
                "history notification barrier draining userId=$userId"
            )
            true
        }
        if (!shouldDrain) return

        // Events that arrive while the loop dispatches still see DRAINING and are queued. For
        // example, if two items are held and one more arrives during dispatch, the first pass
        // takes two and the second pass takes one. The third pass finds the queue empty and clears
        // the barrier, so later events go straight to realtimeQueue.
        while (true) {
            val events = synchronized(historyBarrierLock) {
                val queue = pendingRealtimeByUserId[userId]
                if (queue == null || queue.isEmpty()) {
                    pendingRealtimeByUserId.remove(userId)
                    historyBarrierStateByUserId.remove(userId)
                    Logger.debug(
                        "ProtoNotiEventMgr",
                        "history notification barrier cleared userId=$userId"
                    )
                    null
                } else {
                    ArrayList<UserEvent>().also { list ->
                        while (!queue.isEmpty()) {
                            list += queue.removeFirst()
                        }
                    }
                }
            } ?: return

            events.forEach { event ->
                if (isCurrentUser(event.userId)) {
                    dispatchEnvelope(event)
                }
            }
        }
    }

    fun isCurrentUser(userId: String): Boolean {
        // The coordinator's isCurrentUser check and its current user id must agree before an event
        // is applied.
        return LDSdkSessionCoordinator.isCurrentUser(userId) &&
                LDSdkSessionCoordinator.getCurrentUserId() == userId
    }
}
