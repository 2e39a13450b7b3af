/*
 * Turns incoming single-chat and history payloads into delivery and read acknowledgements that are
 * sent back over the transport. Raw bytes enter through onIncomingPayload. buildIncomingState
 * reduces each message to a conversation and a sequence number, which then flow to
 * syncDeliveryState and, for the foreground conversation, to syncReadState. Both sync methods
 * share per-owner caches of the highest sequence already acknowledged. They advance these caches
 * through advanceSeq, so a sequence is acknowledged at most once per key and the cached value
 * never goes backwards. For each message, delivery is attempted before read.
 */
package com.talrorel.core.impl.chat.runtime

import app.chat.history.ConversationIdBuilder
import app.chat.history.ConversationIds
import app.chat.history.HistoryParser
import app.support.mapping.decodeEnvelope
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessage
import app.im.protocol.encode.DefaultMessageCodec
import app.log.Logger
import app.store.state.MessageStorageRegistry
import app.transfer.model.CoroutineUtils
import connection.transport.ReceiverHolder
import java.util.concurrent.ConcurrentHashMap

/**
 * The caches are object state, so every caller in the process shares the same acknowledged
 * sequences.
 */
object LDChatStateSyncCoordinator {

    private data class IncomingSingleChatState(
        val conversationId: String,
        val seq: Long,
    )

    /**
     * Keys are "owner:conversation" and values are the highest delivery sequence already accepted;
     * a missing entry counts as -1. readSeqs works the same way for read receipts.
     */
    private val deliverySeqs = ConcurrentHashMap<String, Long>()
    private val readSeqs = ConcurrentHashMap<String, Long>()

    /**
     * After clearing, any sequence can be acknowledged again, because advanceSeq compares it
     * against -1 for missing keys.
     */
    fun clearSeqCaches() {
        deliverySeqs.clear()
        readSeqs.clear()
    }

    /**
     * 入站消息后可立即做传输层 delivery 标记。
     * 当会话处于前台且通过校验时，同步视为已读确认。
     */
    suspend fun handleIncomingSingleChatMessage(ownerUserId: String, chat: ChatMessage) {
        // Returns without syncing for messages the owner sent, messages not addressed to the
        // owner, or messages with a negative sequence.
        val incoming = buildIncomingState(ownerUserId = ownerUserId, chat = chat) ?: return
        syncDeliveryState(incoming.conversationId, incoming.seq)
        if (ConversationIds.isForegroundConversation(incoming.conversationId)) {
            syncReadState(
                conversationId = incoming.conversationId,
                seq = incoming.seq,
                trigger = "incoming_single_foreground",
            )
        }
    }

    /**
     * Drops the payload if decoding fails or no owner is set.
     */
    suspend fun onIncomingPayload(payload: ByteArray) {
        val envelope = decodeEnvelope(payload) ?: return
        val ownerUserId = getOwnerUserId() ?: return
        // 按消息类型序号分发：7 为单聊消息，8 为历史消息
        when (envelope.type.ordinal) {
            7 -> {
                val message = envelope.message
                if (!message.hasChatMessage()) return
                handleIncomingSingleChatMessage(ownerUserId, message.chatMessage)
            }

            8 -> {
                val messages = HistoryParser.parseHistory(envelope.message.historyMessages).toMessageList()
                if (messages.isEmpty()) return
                // Keeps only the highest sequence per conversation, so one batch sends one
                // delivery and at most one read acknowledgement per conversation. For example,
                // sequences 3, 7 and 5 in one conversation produce a single sync at 7. The linked
                // map keeps conversations in first-seen order.
                val highestSeqByConversation = linkedMapOf<String, Long>()
                messages.forEach { chat ->
                    val item = buildIncomingState(ownerUserId = ownerUserId, chat = chat) ?: return@forEach
                    // The -1 default lets any valid sequence of zero or more win the first time a
                    // conversation appears.
                    val current = highestSeqByConversation[item.conversationId] ?: -1L
                    if (item.seq > current) {
                        highestSeqByConversation[item.conversationId] = item.seq
                    }
                }
                highestSeqByConversation.forEach { (conversationId, seq) ->
                    syncDeliveryState(conversationId, seq)
                    if (ConversationIds.isForegroundConversation(conversationId)) {
                        syncReadState(
                            conversationId = conversationId,
                            seq = seq,
                            trigger = "history_foreground",
                        )
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * A blank owner is treated as no owner, which stops every sync path.
     */
    private fun getOwnerUserId(): String? = MessageStorageRegistry.getOwner().takeIf { it.isNotBlank() }

    private fun buildIncomingState(
        ownerUserId: String,
        chat: ChatMessage,
    ): IncomingSingleChatState? {
        // Rejects negative sequences before the owner checks, so this path only ever feeds the
        // caches values of zero or more.
        val seq = chat.seq.takeIf { it >= 0L } ?: return null
        if (chat.senderId == ownerUserId) return null
        if (chat.receiverId != ownerUserId && chat.senderId != ownerUserId) return null
        val loginUserId = getOwnerUserId()
        // The peer id names the conversation: the receiver when the logged-in owner is the sender,
        // otherwise the sender. With no owner, the sender is used.
        val conversationId = when {
            loginUserId == null -> chat.senderId
            loginUserId == chat.senderId -> chat.receiverId
            loginUserId == chat.receiverId -> chat.senderId
            else -> chat.senderId
        }
        return IncomingSingleChatState(conversationId = conversationId, seq = seq)
    }

    /**
     * 以 CAS 方式推进缓存中的 seq；仅当 seq 大于已缓存值时更新并返回 true。
     */
    private fun advanceSeq(
        cache: ConcurrentHashMap<String, Long>,
        key: String,
        seq: Long,
    ): Boolean {
        // Loops because another thread may change the entry between the read and the write, and
        // each retry re-reads it. Example: if the cache holds 10, seq 12 replaces it and returns
        // true, while seq 10 or 8 returns false.
        while (true) {
            val current = cache[key] ?: -1L
            if (seq <= current) {
                return false
            }
            // With no entry yet, putIfAbsent succeeds only if nobody inserted one in the meantime;
            // otherwise the loop re-reads the value that was just written.
            if (current < 0L) {
                if (cache.putIfAbsent(key, seq) == null) {
                    return true
                }
                continue
            }
            // replace fails if the value has moved away from current, and the loop then retries
            // against the new value.
            if (cache.replace(key, current, seq)) {
                return true
            }
        }
    }

    suspend fun syncDeliveryState(conversationId: String, seq: Long) {
        val ownerUserId = getOwnerUserId() ?: return
        // Including the owner keeps the acknowledgements of different logged-in users apart in the
        // shared cache.
        val cacheKey = "$ownerUserId:$conversationId"
        if (!advanceSeq(deliverySeqs, cacheKey, seq)) return
        // The cache is advanced before sending. If the built id is blank or the send throws, the
        // same or a lower sequence for this key is not tried again until clearSeqCaches runs.
        // Exceptions here are dropped without a log.
        runCatching {
            val convId = ConversationIdBuilder.buildConvId(conversationId, ownerUserId)
                .ifBlank { null }
                ?: return
            Logger.debug(
                "ChatStateSync",
                CoroutineUtils.buildStateLog(
                    event = "STATE_SEND",
                    action = "delivery",
                    "convId" to convId,
                    "seq" to seq,
                    "ownerUserId" to ownerUserId,
                ),
            )
            ReceiverHolder.transport.sendPayload(
                DefaultMessageCodec.buildConversationSyncMessage(convId, seq),
                { },
            )
        }
    }

    /**
     * Accepts a nullable seq and ignores null or negative values before touching the cache.
     */
    suspend fun syncReadState(
        conversationId: String,
        seq: Long?,
        trigger: String,
    ) {
        val validSeq = seq?.takeIf { it >= 0L } ?: return
        val ownerUserId = getOwnerUserId() ?: return
        val cacheKey = "$ownerUserId:$conversationId"
        // The foreground values are read before the cache check so the skip, send and failure logs
        // can all report them.
        val foregroundConversationId = ConversationIds.currentForegroundConversationId()
        val isForegroundConversation = ConversationIds.isForegroundConversation(conversationId)
        // A rejected advance means this sequence or a higher one was already marked read, so only
        // a skip log is written, showing the cached value at that moment.
        if (!advanceSeq(readSeqs, cacheKey, validSeq)) {
            Logger.debug(
                "ChatStateSync",
                CoroutineUtils.buildStateLog(
                    event = "STATE_SEND",
                    action = "read_skip",
                    "trigger" to trigger,
                    "conversationId" to conversationId,
                    "foregroundConversationId" to foregroundConversationId,
                    "isForegroundConversation" to isForegroundConversation,
                    "seq" to validSeq,
                    "cachedSeq" to (readSeqs[cacheKey] ?: -1L),
                    "ownerUserId" to ownerUserId,
                ),
            )
            return
        }
        // A failure here is logged with the error description. The return statements inside leave
        // the whole method, because runCatching is inline.
        runCatching {
            if (conversationId.isBlank()) return
            val convId = ConversationIdBuilder.buildConvId(conversationId, ownerUserId)
                .ifBlank { null }
                ?: return
            Logger.debug(
                "ChatStateSync",
                CoroutineUtils.buildStateLog(
                    event = "STATE_SEND",
                    action = "read",
                    "trigger" to trigger,
                    "conversationId" to conversationId,
                    "foregroundConversationId" to foregroundConversationId,
                    "isForegroundConversation" to isForegroundConversation,
                    "convId" to convId,
                    "seq" to validSeq,
                    "userId" to ownerUserId,
                    "ownerUserId" to ownerUserId,
                ),
            )
            ReceiverHolder.transport.sendPayload(
                DefaultMessageCodec.buildReadReceiptMessage(
                    convId,
                    validSeq,
                    ownerUserId,
                ),
                { },
            )
        }.onFailure { e ->
            Logger.debug(
                "ChatStateSync",
                CoroutineUtils.buildStateLog(
                    event = "STATE_SEND",
                    action = "read_fail",
                    "trigger" to trigger,
                    "conversationId" to conversationId,
                    "foregroundConversationId" to foregroundConversationId,
                    "isForegroundConversation" to isForegroundConversation,
                    "seq" to validSeq,
                    "error" to CoroutineUtils.describeError(e),
                ),
            )
        }
    }
}
