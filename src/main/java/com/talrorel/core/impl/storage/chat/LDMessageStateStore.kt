/*
 * Applies server acknowledgements, delivery positions and read positions to the local message
 * database, and raises a message-state event only when a write reports changed rows. Incoming read
 * states are mapped to a conversation id through LDProtoConversationResolver and then classified
 * as REMOTE or LOCAL. REMOTE positions update the conversation row's read sequence. LOCAL
 * positions advance the read cursor store, which also reports an unread count. Before a delivery
 * or read write, a placeholder conversation row is inserted if none exists, but only while a user
 * is signed in.
 */
package com.talrorel.core.impl.storage.chat

import com.talrorel.core.impl.chat.listener.LDChatEventCenter
import com.talrorel.core.impl.chat.runtime.LDProtoConversationResolver
import com.talrorel.core.impl.chat.runtime.LDProtoConversationResolver.ReadCursorTarget
import com.talrorel.core.impl.protocol.model.LDProtoBodyKind
import com.talrorel.core.impl.storage.conversation.LDConversationReadCursorStore
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import com.talrorel.core.impl.storage.message.db.fts.LDMessageFtsIndexer
import app.chat.listener.MessageStateChange as MessageStateEvent
import imsdk.client.core.impl.store.db.room.entity.ConversationEntity
import app.im.sdk.core.storage.local.db.entity.SyncCheckpointEntity as ScopeCheckpoint
import app.util.ContactHelper
import app.chat.history.LDParsedHistoryMessages as ParsedHistory
import app.log.Logger
import app.support.mapping.decodeEnvelope

/**
 * Keeps no state of its own beyond the DAOs and helpers built once from messageDatabase;
 * repository is used only to mark acknowledged messages as sent.
 */
class LDMessageStateStore(
    private val messageDatabase: LDMessageDatabase,
    private val repository: LDChatRepository
) {
    /**
     * Chooses which store receives a read position: REMOTE goes to the conversation row through
     * conversationStateDao, and LOCAL goes to the read cursor store.
     */
    internal enum class ReadTargetKind {
        REMOTE,
        LOCAL
    }

    /**
     * A read state after resolution, holding the conversation id to write and the store that
     * receives it; only resolveReadTarget builds one.
     */
    internal data class ResolvedReadTarget(
        val conversationId: String,
        val kind: ReadTargetKind
    )

    private val stateDao = messageDatabase.messageDao()
    private val conversationStateDao = messageDatabase.conversationDao()
    private val scopeCheckpointDao = messageDatabase.syncCheckpointDao()
    private val ftsIndexer = LDMessageFtsIndexer(messageDatabase)
    /**
     * Owns the local read sequence and unread count; applyIncomingLocalReadState writes through
     * it.
     */
    private val readCursorStore = LDConversationReadCursorStore(messageDatabase)

    /**
     * Only ACK_REC envelopes are handled; a null body, a body that fails to decode, another kind
     * or a blank message id returns without writing. A header time of zero or less is passed as
     * null, and the local clock supplies the update time.
     */
    suspend fun applyAckPayload(body: ByteArray?) {
        val ack = decodeEnvelope(body ?: return) ?: return
        if (ack.kind != LDProtoBodyKind.ACK_REC) return
        // The acked message is the one named in the header; the header time is the server's.
        val localMessageId = ack.messageId().takeIf { it.isNotBlank() } ?: return
        val serverTime = ack.timestamp().takeIf { it > 0L }
        repository.markSentByClientMsgId(localMessageId, null, null, serverTime, System.currentTimeMillis())
        upsertScopeCheckpoint(scope = "global", cursorType = "__global__", maxSeq = null, maxEventId = null)
    }

    /**
     * Records how far the server has delivered in convId. Blank ids and non-positive sequences are
     * dropped, and a call whose update touches no row raises no event.
     */
    suspend fun applyIncomingDeliveryState(convId: String, deliveredSeq: Long, serverTs: Long) {
        if (convId.isBlank() || deliveredSeq <= 0L) return
        // The row is ensured first so the update below has something to change; its scene is only
        // logged.
        val state = ensureSingleConversationStateHolder(convId = convId, serverTs = serverTs)
        val rows = conversationStateDao.updateDeliveredSeq(convId, deliveredSeq, serverTs, System.currentTimeMillis())
        Logger.debug(
            "MsgStateStore",
            "event=STATE_APPLY " +
                "kind=delivery convId=$convId seq=$deliveredSeq scene=${state?.scene} updatedRows=$rows"
        )
        if (rows > 0) {
            LDChatEventCenter.notifyMessageStateChanged(convId, MessageStateEvent.Delivered(deliveredSeq))
        }
    }

    /**
     * Advances the signed-in user's own read position. Without forceRecount, a readSeq at or below
     * the stored localReadSeq is ignored. With it, the write still happens so the cursor store can
     * recount unread. The written value never drops below the stored one: stored 40 and incoming
     * 35 with forceRecount writes 40.
     */
    suspend fun applyIncomingLocalReadState(
        convId: String,
        readSeq: Long,
        serverTs: Long,
        forceRecount: Boolean
    ) {
        if (convId.isBlank() || readSeq <= 0L) return
        val state = ensureSingleConversationStateHolder(convId = convId, serverTs = serverTs)
        // A missing row, which happens when no user is signed in, counts as position 0.
        val currentReadSeq = state?.localReadSeq ?: 0L
        if (!forceRecount && readSeq <= currentReadSeq) return

        // The id is only checked here so the method stops when nobody is signed in.
        val ownerId = ContactHelper.currentUserId().orEmpty()
        if (ownerId.isBlank()) return
        val effectiveReadSeq = maxOf(currentReadSeq, readSeq)
        // Arguments are positional: conversation, position, server time, a false flag and
        // forceRecount. A null result logs zero rows and zero unread and raises no event.
        val writeResult = readCursorStore.advanceLocalReadSeq(
            convId,
            effectiveReadSeq,
            serverTs,
            false,
            forceRecount
        )
        Logger.debug(
            "MsgStateStore",
            "event=STATE_APPLY " +
                "kind=local_read convId=$convId seq=$effectiveReadSeq scene=${state?.scene} " +
                "unreadCount=${writeResult?.unreadCount ?: 0} forceRecount=$forceRecount " +
                "updatedRows=${writeResult?.updatedRows ?: 0}"
        )
        if ((writeResult?.updatedRows ?: 0) > 0) {
            LDChatEventCenter.notifyMessageStateChanged(convId, MessageStateEvent.Read(effectiveReadSeq))
        }
    }

    /**
     * Writes a REMOTE read position and the reader's id straight onto the conversation row. Unlike
     * the local path, there is no comparison with the stored value here. The event fires only when
     * updateReadSeq reports changed rows.
     */
    suspend fun applyIncomingReadState(
        convId: String,
        readSeq: Long,
        ownerUserId: String?,
        serverTs: Long
    ) {
        if (convId.isBlank() || readSeq <= 0L) return
        val state = ensureSingleConversationStateHolder(convId = convId, serverTs = serverTs)
        val rows = conversationStateDao.updateReadSeq(convId, readSeq, serverTs, ownerUserId, System.currentTimeMillis())
        Logger.debug(
            "MsgStateStore",
            "event=STATE_APPLY " +
                "kind=read convId=$convId seq=$readSeq userId=$ownerUserId scene=${state?.scene} updatedRows=$rows"
        )
        if (rows > 0) {
            LDChatEventCenter.notifyMessageStateChanged(convId, MessageStateEvent.Read(readSeq))
        }
    }

    /**
     * Dispatches on the kind. LOCAL never forces a recount here, unlike
     * reconcileHistoryLocalReadState.
     */
    internal suspend fun applyResolvedReadTarget(
        resolvedReadTarget: ResolvedReadTarget,
        readSeq: Long,
        ownerUserId: String?,
        serverTs: Long
    ) {
        when (resolvedReadTarget.kind) {
            ReadTargetKind.REMOTE -> applyIncomingReadState(
                convId = resolvedReadTarget.conversationId,
                readSeq = readSeq,
                ownerUserId = ownerUserId,
                serverTs = serverTs
            )

            ReadTargetKind.LOCAL -> applyIncomingLocalReadState(
                convId = resolvedReadTarget.conversationId,
                readSeq = readSeq,
                serverTs = serverTs,
                forceRecount = false
            )
        }
    }

    /**
     * Applies the delivery and read states carried by a history page. The delivery id is trimmed
     * and mapped through the resolver. It is applied only when the mapped id is non-blank and is
     * not the same scoped id as the raw one: raw x mapping to d:x is applied, while raw d:x
     * mapping to d:x is skipped.
     */
    suspend fun consumeHistoryState(history: ParsedHistory, serverTs: Long) {
        val currentUserId = ContactHelper.currentUserId().orEmpty()
        history.deliveryState?.let { deliveryState ->
            val rawConvId = deliveryState.conversationId.trim()
            val translatedConvId = rawConvId
                .takeIf { it.isNotBlank() }
                ?.let { LDProtoConversationResolver.resolveConversationId(currentUserId, it) }
            val convId = translatedConvId
                ?.takeIf { it.isNotBlank() && !matchesConversation(rawConvId, it) }

            convId?.let {
                applyIncomingDeliveryState(it, deliveryState.seq, serverTs)
            }
        }
        // Each read state is mapped to a conversation and then to a target. States without a
        // target are skipped, and a blank reader id is passed on as null.
        history.readStates.forEach { readState ->
            val conversationId = resolveConversationId(history, currentUserId, readState.targetUserId.orEmpty())
            val readSeq = readState.readSeq
            val ownerUserId = readState.userId
            val resolvedReadTarget = resolveReadTarget(
                currentUserId = ContactHelper.currentUserId().orEmpty(),
                serverConvId = conversationId,
                ownerUserId = ownerUserId
            ) ?: return@forEach
            Logger.debug(
                "MsgStateStore",
                "event=STATE_RECV " +
                    "kind=history_read convId=$conversationId seq=$readSeq userId=$ownerUserId resolvedConvId=${resolvedReadTarget.conversationId} target=${resolvedReadTarget.kind.name}"
            )
            applyResolvedReadTarget(
                resolvedReadTarget = resolvedReadTarget,
                readSeq = readSeq,
                ownerUserId = ownerUserId.takeUnless { userId -> userId.isNullOrBlank() },
                serverTs = serverTs
            )
        }
    }

    /**
     * Replays only the LOCAL read states of a history page, with forceRecount set. The local
     * cursor is rewritten and the unread count recomputed even when the position has not moved.
     * REMOTE and unresolved states are skipped.
     */
    suspend fun reconcileHistoryLocalReadState(history: ParsedHistory, serverTs: Long) {
        val currentUserId = ContactHelper.currentUserId().orEmpty()
        history.readStates.forEach { readState ->
            val conversationId = resolveConversationId(history, currentUserId, readState.targetUserId.orEmpty())
            val resolvedReadTarget = resolveReadTarget(
                currentUserId = currentUserId,
                serverConvId = conversationId,
                ownerUserId = readState.userId
            ) ?: return@forEach
            if (resolvedReadTarget.kind != ReadTargetKind.LOCAL) return@forEach
            applyIncomingLocalReadState(
                convId = resolvedReadTarget.conversationId,
                readSeq = readState.readSeq,
                serverTs = serverTs,
                forceRecount = true
            )
        }
    }

    // A read state that resolves to the current user falls back to the delivery state's
    // conversation, unless another read state already resolves to that conversation.
    private fun resolveConversationId(
        history: ParsedHistory,
        currentUserId: String,
        rawConversationId: String
    ): String {
        // A null from the resolver keeps the raw id. Any result other than the current user's own
        // id is returned unchanged.
        val translatedConversationId = LDProtoConversationResolver.resolveConversationId(currentUserId, rawConversationId)
            ?: rawConversationId
        if (translatedConversationId != currentUserId) {
            return translatedConversationId
        }

        // The delivery id is trimmed and mapped, or kept raw if the resolver returns null. It is
        // rejected when blank, equal to the current user, or already produced by some read state's
        // target, and rejection returns the current user's id. With targets [u] for user u and a
        // delivery id mapping to d:a, the result is d:a; if another target also maps to d:a, it
        // stays u.
        val canonicalFromDelivery = history.deliveryState?.conversationId
            ?.trim()
            .orEmpty()
            .let { LDProtoConversationResolver.resolveConversationId(currentUserId, it) ?: it }
            .takeIf { canonicalConversationId ->
                canonicalConversationId.isNotBlank() &&
                    canonicalConversationId != currentUserId &&
                    history.readStates.none { readState ->
                        LDProtoConversationResolver.resolveConversationId(currentUserId, readState.targetUserId.orEmpty()) == canonicalConversationId
                    }
            }
            ?: return translatedConversationId
        return canonicalFromDelivery
    }

    /**
     * Returns null when the resolver knows no conversation for serverConvId, gives no cursor
     * target, or yields the same scoped id that came in. The current user's trimmed id acts as
     * owner. The reader id is trimmed, and a blank one is looked up as empty but stored as null in
     * the resolution record.
     */
    private fun resolveReadTarget(
        currentUserId: String,
        serverConvId: String,
        ownerUserId: String?
    ): ResolvedReadTarget? {
        val lookupConversationId = LDProtoConversationResolver.resolveConversationId(currentUserId, serverConvId) ?: return null
        val canonicalOwnerUserId = currentUserId
            .trim()
            .toString()
        val normalizedOwnerUserId = ownerUserId
            ?.trim()
            .orEmpty()
        return (LDProtoConversationResolver.resolveReadCursorTarget(
            ownerId = canonicalOwnerUserId,
            convId = lookupConversationId,
            targetUserId = normalizedOwnerUserId
        ) ?: return null)
            .let { target ->
                val targetUserId = normalizedOwnerUserId.takeIf { it.isNotBlank() }
                val canonicalReadCursorTarget = LDProtoConversationResolver.ReadCursorResolution(
                    lookupConversationId,
                    targetUserId,
                    target
                )
                // An input that was already the scoped result is dropped, matching the delivery
                // check in consumeHistoryState.
                if (matchesConversation(serverConvId, canonicalReadCursorTarget.conversationId)) {
                    return@let null
                }
                ResolvedReadTarget(
                    conversationId = canonicalReadCursorTarget.conversationId,
                    kind = canonicalReadCursorTarget.target.toReadTargetKind()
                )
            }
    }

    /**
     * Returns the stored row, or inserts and returns a placeholder keyed by convId with the
     * current user as owner and creation and update times set to now. With no signed-in user it
     * writes nothing and returns null. Callers read only localReadSeq and scene from the result.
     */
    private suspend fun ensureSingleConversationStateHolder(
        convId: String,
        serverTs: Long
    ): ConversationEntity? {
        val existing = conversationStateDao.findById(convId)
        if (existing != null) return existing

        val ownerId = ContactHelper.currentUserId().orEmpty()
            .takeIf { it.isNotBlank() }
            ?: return null
        val now = System.currentTimeMillis()
        val placeholder = ConversationEntity(
            convId, 0, convId, convId, ownerId, convId, null, 0L, 0L, 0,
            0L, 0L, 0L, 0L, 0L, 0L, null, 0L, true, false,
            0, 1, 0L, 0L, now, now
        )
        conversationStateDao.upsert(placeholder)
        return placeholder
    }

    /**
     * Exhaustive one-to-one mapping from the resolver's enum onto ReadTargetKind.
     */
    internal fun ReadCursorTarget.toReadTargetKind(): ReadTargetKind {
        return when (this) {
            ReadCursorTarget.LOCAL -> ReadTargetKind.LOCAL
            ReadCursorTarget.REMOTE -> ReadTargetKind.REMOTE
        }
    }

    // True when both ids denote the same scoped ("d:" or "g:") conversation.
    internal fun matchesConversation(left: String, right: String): Boolean {
        val lhs = left.trim()
        val rhs = right.trim()
        val isScopedConversation = lhs.startsWith("d:") || lhs.startsWith("g:")
        return isScopedConversation && lhs == rhs
    }

    /**
     * Merges a sync checkpoint keyed by scope and cursor type, and writes nothing when both values
     * are null. A missing row starts from a fresh checkpoint with sync state 0. maxSeq feeds
     * lastServerSeq and maxEventId feeds lastServerTime, and both only move forward: stored 50
     * with maxSeq 40 keeps 50, and a null counts as 0. Pending fields, retry count and error are
     * reset, and the pull time is set to now.
     */
    private suspend fun upsertScopeCheckpoint(
        scope: String,
        cursorType: String,
        maxSeq: Long?,
        maxEventId: Long?
    ) {
        if (maxSeq == null && maxEventId == null) return
        val now = System.currentTimeMillis()
        val current = scopeCheckpointDao.find(scope, cursorType)
            ?: ScopeCheckpoint(
                scopeType = scope,
                scopeId = cursorType,
                syncState = 0,
                createdAt = now,
                updatedAt = now
            )
        scopeCheckpointDao.upsert(
            current.copy(
                lastServerSeq = maxOf(current.lastServerSeq, maxSeq ?: 0L),
                lastServerTime = maxOf(current.lastServerTime, maxEventId ?: 0L),
                pendingServerSeq = 0L,
                pendingServerTime = 0L,
                pendingBatchIndex = 0,
                retryCount = 0,
                lastPullAt = now,
                syncState = 0,
                lastError = null,
                updatedAt = now
            )
        )
    }
}
