/*
 * Moves ACK, read-receipt and delivery protocol events into one unbounded channel, tagged with the
 * session user. A single IO coroutine drains that channel in order and applies each event to that
 * user's message state store. onProtocolEvent first completes ACK waiters and records ACK times.
 * It then sends the event straight to the channel, or parks it in PendingProtocolEventQueue until
 * the user's session is ready. The consumer exists only after onSdkInit runs. Events sent earlier
 * wait in the channel.
 */
package com.talrorel.core.impl.chat.runtime

import com.talrorel.core.impl.protocol.model.LDProtoBodyKind
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import com.talrorel.core.impl.protocol.receive.LDAckAwaiter
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import com.talrorel.core.impl.storage.chat.LDMessageStateStore
import app.support.mapping.decodeEnvelope
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ConversationSyncRequest
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ReadReceiptRequest
import app.chat.history.PendingProtocolEventQueue
import com.talrorel.core.impl.protocol.model.OutgoingMessage
import com.talrorel.core.impl.protocol.handler.InitTask
import app.sdk.core.impl.message.init.UserEvent as UserScopedEvent
import app.store.state.MessageStorageRegistry
import app.transfer.model.CoroutineUtils
import app.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

// 处理到达状态 / 已读状态 / ACK 确认（状态通道）
object LDProtoStateEventManager : InitTask {

    /**
     * SupervisorJob keeps a failed child from cancelling the scope. The scope is built lazily on
     * the first launch.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    /**
     * With UNLIMITED capacity, trySend never fails for lack of room. Events pile up without bound
     * while the consumer is busy or not yet started.
     */
    private val eventChannel = Channel<UserScopedEvent>(Channel.UNLIMITED)
    /**
     * Holds at most one consumer loop. The completion handler clears it, so a later onSdkInit can
     * start a new loop once the old one ends.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Only ACK, READ and DELIVERY types are claimed by this task.
     */
    override fun accepts(event: OutgoingMessage): Boolean =
        event.type == LDProtocolEventType.ACK ||
            event.type == LDProtocolEventType.READ ||
            event.type == LDProtocolEventType.DELIVERY

    override fun onSdkInit() {
        // compareAndSet lets only the first of repeated or concurrent calls launch the loop.
        if (!initialized.compareAndSet(false, true)) return
        scope.launch {
            // 串行消费状态事件，只处理当前登录用户的事件
            for (scoped in eventChannel) {
                val userId = scoped.userId
                // The user is checked again at consume time. An event whose user is no longer
                // current is taken off the channel and dropped, not queued again.
                if (LDSdkSessionCoordinator.isCurrentUser(userId) && LDSdkSessionCoordinator.getCurrentUserId() == userId) {
                    val registry = MessageStorageRegistry
                    // The user's storage bundle is created on demand if it does not exist yet.
                    val stateStore = registry.getOrCreateBundle(userId).stateStore
                    when (scoped.event.type) {
                        LDProtocolEventType.ACK -> {
                            // The ACK payload goes to the store raw, without envelope decoding.
                            stateStore.applyAckPayload(scoped.event.payload)
                        }

                        LDProtocolEventType.READ,
                        LDProtocolEventType.DELIVERY -> {
                            // An undecodable payload skips to the next channel event.
                            val envelope = decodeEnvelope(scoped.event.payload) ?: continue
                            val msg = envelope.message
                            when (envelope.kind) {
                                LDProtoBodyKind.READ_REQ -> {
                                    // When body case 2101 is not set, the protobuf default
                                    // instance is used, with empty convId and userId and a seq of
                                    // 0.
                                    val request = if (msg.bodyCase.number == 2101) msg.readReq else ReadReceiptRequest.getDefaultInstance()
                                    // 统一走 resolveReadTarget 匹配。
                                    val currentUserId = registry.getOwner()
                                    val receiptConvId = request.convId
                                    // A null resolution leaves readTarget null, so the receipt is
                                    // logged as not accepted.
                                    val resolvedConvId = LDProtoConversationResolver.resolveConversationId(currentUserId, receiptConvId)
                                    val readTarget = resolvedConvId?.let { resolvedConvId ->
                                        val userIdFromPayload = request.userId?.trim().orEmpty()
                                        // If the cursor target cannot be resolved, the receipt is
                                        // also rejected.
                                        LDProtoConversationResolver.resolveReadCursorTarget(currentUserId.trim(), resolvedConvId, userIdFromPayload)?.let {
                                            LDProtoConversationResolver.ReadCursorResolution(
                                                conversationId = resolvedConvId,
                                                targetUserId = userIdFromPayload.takeIf { it.isNotBlank() },
                                                target = it,
                                            )
                                        }
                                    }
                                    // A receipt is accepted only when matchesConversation returns
                                    // false for the raw and resolved ids. toReadTargetKind is a
                                    // member extension of the store, which is why it is called
                                    // inside with(stateStore).
                                    val resolvedReadTarget = if (readTarget != null && !stateStore.matchesConversation(receiptConvId, readTarget.conversationId)) {
                                        LDMessageStateStore.ResolvedReadTarget(readTarget.conversationId, with(stateStore) { readTarget.target.toReadTargetKind() })
                                    } else {
                                        null
                                    }
                                    Logger.debug("MsgStateStore", CoroutineUtils.formatStateEvent(
                                        "STATE_RECV", "read",
                                        "convId" to receiptConvId,
                                        "seq" to request.seq,
                                        "userId" to request.userId,
                                        "currentUserId" to currentUserId,
                                        "accepted" to (resolvedReadTarget != null),
                                        "resolvedConvId" to resolvedReadTarget?.conversationId,
                                        "target" to resolvedReadTarget?.kind?.name,
                                    ))
                                    if (resolvedReadTarget != null) {
                                        // serverTs uses the local clock when the header timestamp
                                        // is 0 or negative. ownerUserId is null when the request
                                        // user id is blank.
                                        stateStore.applyResolvedReadTarget(
                                            resolvedReadTarget = resolvedReadTarget,
                                            readSeq = request.seq,
                                            ownerUserId = request.userId.takeIf { it.isNotBlank() },
                                            serverTs = msg.header.timestamp.takeIf { it > 0L } ?: System.currentTimeMillis(),
                                        )
                                    }
                                }
                                LDProtoBodyKind.SYNC_REQ -> {
                                    // 统一走 resolveConversationId → 比对本地 conversationId。
                                    val request = if (msg.bodyCase.number == 2102) msg.syncReq else ConversationSyncRequest.getDefaultInstance()
                                    val currentUserId = registry.getOwner()
                                    val protoConvId = request.convId
                                    val resolvedProtoConvId = LDProtoConversationResolver.resolveConversationId(currentUserId, protoConvId)
                                    // As with read receipts, the resolved id is dropped when
                                    // matchesConversation returns true. A null resolution also
                                    // skips the update.
                                    val resolvedConvId = if (resolvedProtoConvId != null && stateStore.matchesConversation(protoConvId, resolvedProtoConvId)) {
                                        null
                                    } else {
                                        resolvedProtoConvId
                                    }
                                    Logger.debug("MsgStateStore", CoroutineUtils.formatStateEvent(
                                        "STATE_RECV", "delivery",
                                        "convId" to protoConvId,
                                        "resolvedConvId" to resolvedConvId,
                                        "seq" to request.seq,
                                        "currentUserId" to currentUserId,
                                    ))
                                    if (resolvedConvId != null) {
                                        // Delivery state uses the same timestamp fallback to the
                                        // local clock.
                                        stateStore.applyIncomingDeliveryState(
                                            convId = resolvedConvId,
                                            deliveredSeq = request.seq,
                                            serverTs = msg.header.timestamp.takeIf { it > 0L } ?: System.currentTimeMillis(),
                                        )
                                    }
                                }
                                else -> Unit
                            }
                        }

                        else -> Unit
                    }
                }
            }
        }.invokeOnCompletion { initialized.set(false) }
    }

    /**
     * This runs for each claimed event. ACK bookkeeping happens even when the event is later
     * dropped for lack of a session user.
     */
    override fun onProtocolEvent(event: OutgoingMessage) {
        if (event.type == LDProtocolEventType.ACK) {
            // Only an ACK_REC envelope with a non-blank message id completes waiters. Every ACK
            // event still reaches the state channel below.
            val ackNorm = decodeEnvelope(event.payload)
                ?.takeIf { it.kind == LDProtoBodyKind.ACK_REC }
                ?.messageId()
                ?.takeIf { it.isNotBlank() }
            if (ackNorm != null) {
                // The time is recorded for every qualifying message id, whether or not a waiter
                // matched.
                LDAckAwaiter.ackTimestamps[ackNorm] = System.currentTimeMillis()
                // 使用 endsWith 匹配 key 的后缀 "|messageId"
                // 收集所有匹配的 key（endsWith 匹配，同一 messageId 可能关联多个 key）
                val matchedKeys = LDAckAwaiter.pendingAcks.keys.filter { it.endsWith("|$ackNorm") }
                // now is taken after the insert above, so the new entry is never old enough to be
                // removed.
                val now = System.currentTimeMillis()
                if (matchedKeys.isNotEmpty()) {
                    for (mk in matchedKeys) {
                        // remove returns null if another ACK already took the waiter, so each
                        // waiter is completed at most once.
                        LDAckAwaiter.pendingAcks.remove(mk)?.complete(Unit)
                    }
                }
                // 懒清理过期的 ackTimestamps（30 秒 TTL，超过阈值时触发）
                if (LDAckAwaiter.ackTimestamps.size > 512) {
                    // Pruning runs only once there are more than 512 entries, and it drops entries
                    // older than 30_000 ms. For example, 600 entries with 100 stale leave 500.
                    val iterator = LDAckAwaiter.ackTimestamps.entries.iterator()
                    while (iterator.hasNext()) {
                        if (now - iterator.next().value > 30_000L) iterator.remove()
                    }
                }
            }
        }

        // With no session user, the event never reaches the channel.
        val userId = LDSdkSessionCoordinator.getSessionUserId() ?: return
        val scoped = UserScopedEvent(userId, event)
        if (LDSdkSessionCoordinator.isCurrentUser(userId)) {
            // The trySend result is ignored. It can fail only on a closed channel.
            eventChannel.trySend(scoped)
            return
        }
        // 用户会话尚未就绪：先暂存事件，每个用户只注册一次就绪回调
        synchronized(PendingProtocolEventQueue) {
            // Appending keeps each user's events in arrival order.
            PendingProtocolEventQueue.eventsByUser.getOrPut(userId) { ArrayDeque() }.addLast(event)
        }
        // add returns true only for the first pending event of a cycle, so the ready callback is
        // registered once per user.
        val firstPending = synchronized(PendingProtocolEventQueue) {
            PendingProtocolEventQueue.scheduledUsers.add(userId)
        }
        if (!firstPending) return
        LDSdkSessionCoordinator.runWhenReady(userId) {
            // 会话就绪后把暂存的事件转入状态通道
            val pending = synchronized(PendingProtocolEventQueue) {
                // Both entries are cleared under one lock. Events arriving after this start a new
                // pending cycle with a new callback.
                PendingProtocolEventQueue.scheduledUsers.remove(userId)
                PendingProtocolEventQueue.eventsByUser.remove(userId)
            }
            // Replayed events keep their order and still pass the consumer's current-user check.
            pending?.forEach { eventChannel.trySend(UserScopedEvent(userId, it)) }
        }
    }

}
