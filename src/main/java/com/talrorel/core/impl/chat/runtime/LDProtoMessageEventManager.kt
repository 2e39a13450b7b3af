/*
 * Routes incoming protocol message events for the session user into two consumers: one for
 * realtime chat and revoke payloads, and one for history payloads. Each consumer stores the
 * payloads in that user's chat repository. onProtocolEvent first checks the envelope for relevance
 * to the session user. It then dispatches at once or, if that user is not yet current, parks raw
 * events in PendingRealtimeBuffer until the session is ready. Pass-through chat messages skip
 * storage and go to LDPassThroughEventCenter, while a per-user history barrier holds realtime chat
 * messages until drainPendingRealtimeMessages replays them. Dispatched events wait in the
 * unbounded channels until onSdkInit starts the consumers.
 */
package com.talrorel.core.impl.chat.runtime

import com.letu.solutions.model.netty.v2.protobuf.IMProtocol
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import com.talrorel.core.common.chat.mention.Mention
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState
import com.talrorel.core.common.chat.payload.LDShareCardPayload
import com.talrorel.core.common.chat.payload.LDShareCardType
import app.chat.builder.ChatMessageBuilder
import app.chat.builder.ChatMessageBuilder.nullIfBlank
import app.chat.builder.ChatMessageBuilder.withMediaUrls
import app.chat.codec.MediaInfoParser
import app.chat.history.HistoryParser
import com.talrorel.core.impl.chat.history.PendingRealtimeBuffer
import com.talrorel.core.impl.chat.listener.LDPassThroughEventCenter
import app.log.Logger
import com.talrorel.core.impl.media.LDMediaUrlScene
import com.talrorel.core.impl.protocol.handler.InitTask
import app.sdk.core.impl.message.init.UserEvent as PendingProtocolEvent
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import com.talrorel.core.impl.protocol.model.OutgoingMessage
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import com.talrorel.core.impl.storage.chat.LDChatRepository
import app.store.state.MessageStorageRegistry
import app.util.ContactHelper
import app.support.mapping.decodeEnvelope
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Process-wide state. barrierLock guards historyBarrierStates and pendingQueues together, so the
 * check-then-enqueue in dispatch and the drain loop always see the two maps in step.
 */
internal object LDProtoMessageEventManager : InitTask {
    /**
     * Lazy, so the scope is created on first launch. SupervisorJob keeps a failure in one consumer
     * from cancelling the other.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    /**
     * UNLIMITED capacity means trySend never fails for lack of room, so dispatchEvent can ignore
     * its result. Events sent before onSdkInit wait here.
     */
    private val realtimeChannel = Channel<PendingProtocolEvent>(Channel.UNLIMITED)
    private val historyChannel = Channel<PendingProtocolEvent>(Channel.UNLIMITED)
    /**
     * Ensures the consumers are launched once even if init is called repeatedly or from several
     * threads.
     */
    private val initialized = AtomicBoolean(false)
    private val barrierLock = Any()
    /**
     * A missing key counts as IDLE. Entries are removed rather than reset when a drain finishes.
     */
    private val historyBarrierStates = ConcurrentHashMap<String, HistoryBarrierState>()
    /**
     * java.util.ArrayDeque is not thread-safe, so these queues are read and written only under
     * barrierLock.
     */
    private val pendingQueues = ConcurrentHashMap<String, ArrayDeque<PendingProtocolEvent>>()

    /**
     * IDLE lets realtime chat messages through, and any other state queues them. DRAINING also
     * marks a drain in progress, so a second drain call returns at once.
     */
    enum class HistoryBarrierState {
        IDLE,
        SYNCING,
        DRAINING
    }

    override fun accepts(event: OutgoingMessage): Boolean {
        return event.type == LDProtocolEventType.MESSAGE
    }

    override fun onSdkInit() {
        // The first caller wins the compareAndSet. Later calls return without launching duplicate
        // consumers.
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        scope.launch {
            // Processes events one at a time in send order. Events whose user is no longer the
            // active session user are dropped without being applied.
            for (event in realtimeChannel) {
                if (isActiveSessionUser(event.userId)) {
                    try {
                        applyMessagePayload(event)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Logger.debug("ProtoMsgEventMgr", "realtime message apply failed userId=${event.userId} error=$e")
                    }
                }
            }
        }.invokeOnCompletion { cause ->
            Logger.warn("ProtoMsgEventMgr", "realtime message consumer stopped", cause)
        }
        // History payloads run on their own coroutine, so a slow history apply does not hold up
        // the realtime loop.
        scope.launch {
            for (event in historyChannel) {
                if (isActiveSessionUser(event.userId)) {
                    try {
                        applyHistoryPayload(event)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Logger.debug("ProtoMsgEventMgr", "history message apply failed userId=${event.userId} error=$e")
                    }
                }
            }
        }.invokeOnCompletion { cause ->
            Logger.warn("ProtoMsgEventMgr", "history message consumer stopped", cause)
        }
    }

    override fun onProtocolEvent(event: OutgoingMessage) {
        // With no session user, the event is dropped rather than buffered.
        val sessionUserId = LDSdkSessionCoordinator.getSessionUserId() ?: return
        // Undecodable or irrelevant envelopes stop here.
        if (!shouldBufferHistory(sessionUserId, event)) {
            return
        }
        val pendingEvent = PendingProtocolEvent(sessionUserId, event)
        if (LDSdkSessionCoordinator.isCurrentUser(sessionUserId)) {
            dispatchEvent(pendingEvent)
            return
        }
        // Session not ready for this user yet: buffer the event and schedule a single flush per user.
        synchronized(PendingRealtimeBuffer) {
            PendingRealtimeBuffer.pendingEvents
                .getOrPut(sessionUserId) { kotlin.collections.ArrayDeque() }
                .addLast(event)
        }
        // add returns false when the id is already present. In that case an earlier event has
        // already registered the flush, and this event just joins the buffered queue.
        val scheduled = synchronized(PendingRealtimeBuffer) {
            PendingRealtimeBuffer.scheduledUserIds.add(sessionUserId)
        }
        if (!scheduled) {
            return
        }
        // The flush removes the scheduled mark and the queue under one lock. An event buffered
        // after that point schedules a fresh flush, and flushed events are dispatched in arrival
        // order.
        LDSdkSessionCoordinator.runWhenReady(sessionUserId) {
            val events = synchronized(PendingRealtimeBuffer) {
                PendingRealtimeBuffer.scheduledUserIds.remove(sessionUserId)
                PendingRealtimeBuffer.pendingEvents.remove(sessionUserId)
            }
            events?.forEach { dispatchEvent(PendingProtocolEvent(sessionUserId, it)) }
        }
    }

    /**
     * Returns true for chat messages where the user is sender or receiver, history payloads with
     * usable content for the user, and revokes that carry a conversation id. Undecodable envelopes
     * and all other types return false.
     */
    private fun shouldBufferHistory(userId: String, event: OutgoingMessage): Boolean {
        val envelope = decodeEnvelope(event.payload) ?: return false
        return when (envelope.type.ordinal) {
            // chat message
            7 -> {
                isUserInConversation(userId, envelope.message.chatMessage)
            }
            // history messages
            8 -> {
                val history = envelope.message.historyMessages
                val parsed = HistoryParser.parseHistory(history)
                val messages = parsed.toMessageList()
                // No messages, no delivery state and no read states together are treated as a
                // failed parse, and the payload is dropped.
                if (messages.isEmpty() && parsed.deliveryState == null && parsed.readStates.isEmpty()) {
                    Logger.warn(
                        "ProtoMsgEventMgr",
                        "history message payload dropped: parse failed messageId=${event.messageId ?: ""} size=${parsed.totalCount}",
                        null
                    )
                    return false
                }
                // Partly malformed payloads are only logged, and their valid entries still count.
                if (parsed.malformedCount > 0) {
                    Logger.warn(
                        "ProtoMsgEventMgr",
                        "history message payload has malformed entries messageId=${event.messageId ?: ""} malformed=${parsed.malformedCount} total=${parsed.totalCount}",
                        null
                    )
                }
                // The blank-id check comes after parsing, so parse warnings are logged even when
                // the user id is blank.
                val normalizedUserId = userId.trim()
                if (normalizedUserId.isEmpty()) {
                    return false
                }
                if (messages.any { it.senderId == normalizedUserId || it.receiverId == normalizedUserId }) {
                    return true
                }
                // Otherwise the payload is kept if it names a conversation, or if a read state
                // applies to the user. For example, a read state with userId "b" and targetUserId
                // null is kept for user "a", but one with a blank userId never counts.
                val hasConversationId = !parsed.deliveryState?.conversationId.isNullOrBlank()
                val hasReadStateForUser = parsed.readStates.any {
                    it.userId.isNotBlank() &&
                        (it.targetUserId == null || it.targetUserId == normalizedUserId || it.userId == normalizedUserId)
                }
                hasConversationId || hasReadStateForUser
            }
            // revoked message
            11 -> {
                val revoked = envelope.message.revokeMessage
                val convId = revoked.convId
                // Revokes are kept whenever the conversation id is non-blank, with no check
                // against userId.
                convId.isNotBlank()
            }
            else -> false
        }
    }

    /**
     * Chat messages go to pass-through, the barrier queue or the realtime channel. History goes to
     * the history channel, and revokes go to the realtime channel without the barrier check.
     */
    fun dispatchEvent(event: PendingProtocolEvent) {
        val envelope = decodeEnvelope(event.event.payload) ?: return
        when (envelope.type.ordinal) {
            // chat message
            7 -> {
                val protocol = envelope.message
                // Pass-through is checked before the barrier, so these messages are delivered even
                // during a history sync and are never stored.
                if (ContactHelper.isPassThrough(protocol)) {
                    dispatchPassThrough(event, protocol)
                    return
                }
                if (enqueueWhenBarrierActive(event)) {
                    return
                }
                realtimeChannel.trySend(event)
            }
            // history messages
            8 -> {
                historyChannel.trySend(event)
            }
            // revoked message
            11 -> {
                realtimeChannel.trySend(event)
            }
            else -> Unit
        }
    }

    /**
     * Returns true when the event was queued instead of sent. The state read and the enqueue share
     * one lock, so a drain cannot clear the barrier between them and leave the event stranded.
     */
    private fun enqueueWhenBarrierActive(event: PendingProtocolEvent): Boolean {
        return synchronized(barrierLock) {
            val state = historyBarrierStates[event.userId] ?: HistoryBarrierState.IDLE
            if (state == HistoryBarrierState.IDLE) {
                return@synchronized false
            }
            val queue = pendingQueues.getOrPut(event.userId) { ArrayDeque() }
            queue.addLast(event)
            Logger.debug(
                "ProtoMsgEventMgr",
                "realtime message queued during history sync userId=${event.userId} state=$state size=${queue.size}"
            )
            true
        }
    }

    private fun dispatchPassThrough(event: PendingProtocolEvent, message: IMProtocol.IMMessage) {
        val chat = message.chatMessage
        Logger.debug(
            "ProtoMsgEventMgr",
            "pass-through intercepted messageId=${message.header.messageId} senderId=${chat.senderId} receiverId=${chat.receiverId}"
        )
        // Picks the other party when the user is sender or receiver, and otherwise the sender, or
        // the receiver if the sender is blank. For example, user "a", sender "a", receiver "b"
        // gives "b", while a blank user gives null and then "0".
        val currentUserId = event.userId.trim()
        val conversationPeerId = if (currentUserId.isBlank()) {
            null
        } else {
            when (currentUserId) {
                chat.senderId -> chat.receiverId
                chat.receiverId -> chat.senderId
                else -> chat.senderId.takeIf { it.isNotBlank() } ?: chat.receiverId
            }
        }?.trim()?.takeIf { it.isNotBlank() }
        val conversationId = conversationPeerId ?: "0"
        // If the message cannot be built, the null result means no listener is notified.
        val payload = buildPassThroughMessage(event.userId, conversationId, message)
        if (payload != null) {
            LDPassThroughEventCenter.notifyMessagesReceived(listOf(payload))
        }
    }

    /**
     * Returns null when there is no chat message, the header message id is blank, the chat is
     * flagged as a group, or the type is unsupported. Otherwise the header message id serves as
     * both message ids.
     */
    private fun buildPassThroughMessage(
        userId: String,
        conversationId: String,
        message: IMProtocol.IMMessage
    ) = run {
        if (!message.hasChatMessage()) {
            return@run null
        }
        val chat = message.chatMessage
        val serverMessageId = message.header.messageId.takeIf { it.isNotBlank() } ?: return@run null
        // The group flag is read reflectively; only single chats are passed through.
        val isGroup = runCatching {
            chat.javaClass.getMethod("getIsGroup").invoke(chat) as? Int ?: 0
        }.getOrDefault(0)
        val supportedTypes = listOf(
            Chat.ChatMessageType.TEXT,
            Chat.ChatMessageType.AUDIO,
            Chat.ChatMessageType.IMAGE,
            Chat.ChatMessageType.VIDEO,
            Chat.ChatMessageType.FILE,
            Chat.ChatMessageType.EMOJI,
            Chat.ChatMessageType.CUSTOMIZED,
            Chat.ChatMessageType.SHARE_CARD,
            Chat.ChatMessageType.PASSTHROUGH
        ).map { it.number }
        if (isGroup != 0 || chat.messageType !in supportedTypes) {
            return@run null
        }
        // The chat timestamp is used first, then the header timestamp, skipping non-positive
        // values. For example, chat 0 and header 500 give sentAt 500 and now 500, and the clock is
        // read only when both are missing.
        val sentAt = chat.timestamp.takeIf { it > 0L }
            ?: message.header.timestamp.takeIf { it > 0L }
        val now = sentAt ?: System.currentTimeMillis()
        val mediaInfo = MediaInfoParser.parseMediaInfo(chat.mediaInfo)
        // A card is built only for SHARE_CARD messages carrying a card whose cardType is not 1,
        // and always as a user card. The nickname falls back to the chat content, then to an empty
        // string.
        val share = if (chat.messageType == Chat.ChatMessageType.SHARE_CARD.number && chat.hasShareCard()) {
            val card = chat.shareCard
            if (card.cardType != 1) {
                LDShareCardPayload(
                    LDShareCardType.User,
                    card.userId.toString(),
                    card.nickname.takeIf { it.isNotBlank() }
                        ?: chat.content.takeIf { it.isNotBlank() }
                        ?: "",
                    card.content,
                    card.avatar
                )
            } else {
                null
            }
        } else {
            null
        }
        val quoteExtra = if (chat.hasQuote()) {
            ContactHelper.quoteSourceOf(chat.quote, null).withMediaUrls()
        } else {
            null
        }
        val type: LDChatMessageType = ChatMessageBuilder.toChatMessageType(chat.messageType)
        val media = chat.media
        // Mentions with a blank user id are dropped, and both ids and nicknames are trimmed.
        val mentions = chat.atUserListList.mapNotNull { atUser ->
            val mentionedUserId = atUser.userId.trim()
            if (mentionedUserId.isBlank()) {
                null
            } else {
                var nickname = atUser.nickname.trim()
                if (nickname.isBlank()) {
                    // "-1" mentions everyone in the conversation
                    nickname = if (mentionedUserId == "-1") "\u6240\u6709\u4eba" else ""
                }
                Mention(mentionedUserId, nickname)
            }
        }
        // Arguments are positional. The sender comparison flags messages the user sent, seq is
        // passed only when non-negative, blank or non-positive media fields become null, and the
        // last timestamp repeats the sentAt-or-now fallback.
        ChatMessageBuilder.createMessage(
            serverMessageId,
            serverMessageId,
            conversationId,
            chat.senderId,
            chat.receiverId,
            chat.seq.takeIf { it >= 0L },
            chat.content,
            type,
            chat.senderId == userId,
            LDSendStatus.SENT,
            LDSingleChatReadState.UNKNOWN,
            ChatMessageBuilder.mediaUrl(media.url, type),
            media.url.nullIfBlank(),
            ChatMessageBuilder.mediaUrl(media.thumbnailUrl, type, LDMediaUrlScene.Preview),
            media.thumbnailUrl.nullIfBlank(),
            null,
            null,
            media.mimeType.takeIf { it.isNotBlank() },
            media.fileName.takeIf { it.isNotBlank() },
            media.fileSize.takeIf { it > 0L },
            media.width.takeIf { it > 0 },
            media.height.takeIf { it > 0 },
            media.duration.takeIf { it > 0L },
            quoteExtra,
            share,
            mediaInfo.type,
            mediaInfo.height,
            chat.mediaInfo.nullIfBlank(),
            sentAt,
            now,
            sentAt?.takeIf { it > 0L } ?: now,
            mentions,
            false
        )
    }

    /**
     * Creates the user's storage bundle on first use and stores the raw payload. The same payload
     * then goes to state sync, so sync always runs after storage.
     */
    suspend fun applyMessagePayload(event: PendingProtocolEvent) {
        val repository: LDChatRepository = MessageStorageRegistry.getOrCreateBundle(event.userId).chatRepository
        repository.upsertIncomingPayload(event.event.payload)
        LDChatStateSyncCoordinator.onIncomingPayload(event.event.payload)
    }

    private suspend fun applyHistoryPayload(event: PendingProtocolEvent) {
        // Undecodable history payloads are skipped before storage is touched.
        decodeEnvelope(event.event.payload) ?: return
        applyMessagePayload(event)
    }

    /**
     * Replays realtime messages queued during the barrier. It starts only from IDLE or SYNCING and
     * switches to DRAINING, so users without a barrier and concurrent callers return at once.
     */
    suspend fun drainPendingRealtimeMessages(userId: String) {
        val shouldStart = synchronized(barrierLock) {
            when (historyBarrierStates[userId]) {
                null, HistoryBarrierState.DRAINING -> false
                else -> {
                    historyBarrierStates[userId] = HistoryBarrierState.DRAINING
                    Logger.debug("ProtoMsgEventMgr", "history barrier draining userId=$userId")
                    true
                }
            }
        }
        if (!shouldStart) {
            return
        }
        // Loops because new events can be queued while a batch is applied outside the lock. The
        // barrier is cleared only when a locked check finds the queue empty, after which later
        // messages go straight to the channel.
        while (true) {
            val batch = synchronized(barrierLock) {
                val queue = pendingQueues[userId]
                if (queue == null || queue.isEmpty()) {
                    pendingQueues.remove(userId)
                    historyBarrierStates.remove(userId)
                    Logger.debug("ProtoMsgEventMgr", "history barrier cleared userId=$userId")
                    return@synchronized null
                }
                val batch = ArrayList<PendingProtocolEvent>()
                while (queue.isNotEmpty()) {
                    batch.add(queue.removeFirst())
                }
                batch
            } ?: return
            // Batches are applied outside the lock, so enqueueing is not blocked by storage work.
            // Events for a user who is no longer active are skipped.
            for (queued in batch) {
                if (isActiveSessionUser(queued.userId)) {
                    applyMessagePayload(queued)
                }
            }
        }
    }

    fun isUserInConversation(userId: String, chat: Chat.ChatMessage): Boolean {
        // Only the given id is trimmed, and the chat's ids are compared as stored.
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) {
            return false
        }
        return chat.senderId == normalizedUserId || chat.receiverId == normalizedUserId
    }

    /**
     * Both checks must agree, so events are applied only for the user who is currently the
     * session's user.
     */
    fun isActiveSessionUser(userId: String): Boolean {
        return LDSdkSessionCoordinator.isCurrentUser(userId) &&
            LDSdkSessionCoordinator.getCurrentUserId() == userId
    }

}
