/*
 * Stores one-to-one chat messages in a Room database and keeps conversation summaries, sync
 * checkpoints and change events in step with them. Outgoing messages are inserted as pending and
 * later moved to sent or failed by client or message id. Incoming protobuf payloads come in
 * through upsertIncomingPayload, which handles a single message, a history batch or a revoke. Each
 * incoming message is merged with any stored local echo by toIncomingMessage and written together
 * with its conversation summary and checkpoint inside a transaction. Listener events go out
 * through the two event centers only after the transaction has committed. Checkpoints are keyed by
 * scope type and scope id and hold committed cursors plus pending cursors for batches that are
 * still arriving.
 */
package com.talrorel.core.impl.storage.chat

import androidx.room.withTransaction
import app.support.mapping.decodeEnvelope
import app.helper.chat.publicMessageId
import app.helper.chat.toQuoteInfo
import app.sdk.common.api.config.SdkConfig as ContactManager
import app.im.sdk.core.codec.content.CustomContentParser
import app.chat.codec.ChatProtoCodec as MessageExtrasCodec
import app.chat.history.HistoryParser as HistoryBatchParser
import app.log.Logger
import app.net.NetworkApi
import app.im.sdk.core.storage.chat.ChatStore
import app.im.sdk.core.storage.chat.IncomingMessage
import app.friend.data.entity.MessageEntity
import app.im.sdk.core.storage.local.db.entity.SyncCheckpointEntity
import app.im.sdk.core.storage.local.model.LoginCursorSnapshot
import app.im.sdk.core.storage.local.model.MessageSyncState
import app.store.state.MessageStorageRegistry
import app.util.ContactHelper
import app.log.buildLogMessage as formatLogEvent
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessage
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.RevokeMessage
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessageType
import com.talrorel.core.common.chat.listener.LDMessageChangeReason
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.conversation.LDConversationChangeReason
import com.talrorel.core.impl.chat.listener.LDChatEventCenter
import com.talrorel.core.impl.chat.runtime.LDProtoConversationResolver
import com.talrorel.core.impl.conversation.LDConversationEventCenter
import com.talrorel.core.impl.protocol.model.LDProtoBodyKind
import com.talrorel.core.impl.storage.conversation.LDConversationReadCursorStore
import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import com.talrorel.core.impl.storage.message.db.fts.LDMessageFtsIndexer
import com.talrorel.core.impl.storage.user.LDSettingsManagerImpl
import kotlin.math.max

/**
 * Implements ChatStore on top of a single database instance. Conversation summary rows are
 * refreshed through conversationRepository whenever a message row is written.
 */
class LDChatRepository(
    val db: LDMessageDatabase,
    val networkManager: NetworkApi,
    val contactManager: ContactManager,
    val conversationRepository: LDConversationRepository
) : ChatStore {
    /**
     * The DAOs are taken from db once, at construction, and every method uses these same
     * instances, so all work in db.withTransaction blocks shares one database.
     */
    val messageDao = db.messageDao()
    val conversationDao = db.conversationDao()
    val attachmentDao = db.userProfileDao()
    val checkpointDao = db.syncCheckpointDao()
    val ftsIndexer = LDMessageFtsIndexer(db)
    /**
     * The read cursor store is asked to recompute local unread state only after a deletion has
     * replaced a conversation's last message.
     */
    val readCursorStore = LDConversationReadCursorStore(db)

    /**
     * Recomputes a conversation's summary after messages are soft-deleted. The unread count always
     * comes fresh from countNewer, using the conversation's localReadSeq. If the summary's last
     * message was among the deleted ids, or is already flagged deleted, the summary is re-pointed
     * at getLatestMessage. For example, if the summary holds "m5" and "m5" is deleted, the summary
     * takes the next latest row. If no rows remain, the last message id becomes null and both
     * latestSeq and lastOrderKey become 0.
     */
    suspend fun refreshConversationSummaryAfterMessageDeletion(
        conversationId: String,
        deletedMessageIds: List<String>,
        updatedAt: Long
    ) {
        // An unknown conversation has no summary to fix, so the method returns without writing
        // anything.
        val conversation = conversationDao.findById(conversationId) ?: return
        val unreadCount = messageDao.countNewer(
            conversationId,
            currentUserId(),
            conversation.localReadSeq,
            false
        )
        // A null or blank stored id becomes an empty string, and lastMessageRemoved is then false.
        // The second value is the same id as a nullable, used only for the lookup.
        val lastMessageId = conversation.lastMessageClientMsgId?.trim() ?: ""
        val lastMessageClientMsgId = (conversation.lastMessageClientMsgId?.trim() ?: "").takeIf { it.isNotBlank() }
        val lastMessage = lastMessageClientMsgId?.let { messageDao.findByMsgId(it) }
        // deletedMessageIds arrives from deleteMessagesInternal already expanded to both client
        // and server ids, so this matches whichever id form the summary stored.
        val lastMessageRemoved = lastMessageId.isNotBlank() &&
            (deletedMessageIds.any { it == lastMessageId } || lastMessage?.isDeleted == true)
        if (!lastMessageRemoved) {
            // The summary still points to a live message, only the unread count changes
            conversationDao.upsert(
                conversation.copy(
                    unreadCount = unreadCount.coerceAtLeast(0),
                    updatedAt = updatedAt
                )
            )
            return
        }
        // The replacement is read after the soft delete in the same transaction, so it cannot be
        // one of the rows just deleted, assuming getLatestMessage skips deleted rows.
        val latestMessage = messageDao.getLatestMessage(conversationId)
        conversationDao.upsert(
            conversation.copy(
                lastMessageClientMsgId = latestMessage?.clientMsgId,
                latestSeq = latestMessage?.seq ?: 0L,
                lastOrderKey = latestMessage?.orderKey ?: 0L,
                unreadCount = unreadCount.coerceAtLeast(0),
                updatedAt = updatedAt
            )
        )
        // Runs after the summary upsert, so the recomputation sees the replaced last message.
        readCursorStore.refreshLocalUnread(conversationId, updatedAt, false)
    }

    /**
     * Expands message ids to both of their forms. The trimmed, non-blank inputs come first, then
     * the client and server ids of each matching stored row. The LinkedHashSet drops duplicates
     * and keeps first-seen order. For example, input ["s1"] matching a row with client id "c1" and
     * server id "s1" gives ["s1", "c1"].
     */
    suspend fun resolveDeletedQuoteMessageIds(conversationId: String, messageIds: List<String>): List<String> {
        val ids = LinkedHashSet<String>()
        messageIds.map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { ids.add(it) }
        // Collect both the client and the server id of every matched message
        for (message in messageDao.getMessagesByIds(conversationId, ids.toList())) {
            message.clientMsgId.takeIf { it.isNotBlank() }?.let { ids.add(it) }
            // A row without a server id only adds its client id.
            val serverMsgId = message.serverMsgId ?: continue
            serverMsgId.takeIf { it.isNotBlank() }?.let { ids.add(it) }
        }
        return ids.toList()
    }

    /**
     * Returns the client ids in the list that are not stored yet. For example, [a, b, a] with b
     * already stored gives {a}. Callers must call it before inserting the same rows and inside the
     * same transaction, or every message reads as already present.
     */
    suspend fun resolveNewIncomingMessageIds(messages: List<MessageEntity>): Set<String> {
        if (messages.isEmpty()) {
            return emptySet()
        }
        val clientMsgIds = messages.map { it.clientMsgId }.distinct()
        val existing = messageDao.getExistingClientMsgIds(clientMsgIds).toHashSet()
        return clientMsgIds.filter { it !in existing }.toSet()
    }

    /**
     * Advances a conversation checkpoint and never moves it backwards. Each cursor takes the max
     * of the stored value and the new one. A null argument counts as 0, so it leaves that cursor
     * as it is. For example, a stored seq of 40 with seq 35 stays at 40. A blank id, or both
     * values null, is a no-op.
     */
    suspend fun upsertConversationCheckpoint(conversationId: String, seq: Long?, serverTime: Long?) {
        if (conversationId.isBlank()) {
            return
        }
        if (seq == null && serverTime == null) {
            return
        }
        val now = System.currentTimeMillis()
        // The checkpoint row is created on first use. Its cursor fields come from the entity's
        // defaults before the max is applied.
        val checkpoint = checkpointDao.find("conversation", conversationId) ?: SyncCheckpointEntity(
            scopeType = "conversation",
            scopeId = conversationId,
            createdAt = now,
            updatedAt = now
        )
        checkpointDao.upsert(
            checkpoint.copy(
                lastServerSeq = max(checkpoint.lastServerSeq, seq ?: 0L),
                lastServerTime = max(checkpoint.lastServerTime, serverTime ?: 0L),
                lastPullAt = now,
                syncState = 0,
                updatedAt = now
            )
        )
    }

    /**
     * Records a server ack. The send-status update and the summary refresh share one transaction.
     * If no row has this client id, the summary step is skipped, and the notification below then
     * finds no message and emits nothing.
     */
    suspend fun markSentByClientMsgId(
        clientMsgId: String,
        serverMsgId: String?,
        seq: Long?,
        serverTime: Long?,
        ackTime: Long
    ) {
        db.withTransaction {
            // Writes send status 2, matching the SENT event emitted afterwards, along with the
            // server ids, seq, server time and ackTime for both time slots.
            messageDao.updateAck(clientMsgId, 2, 0, 100, serverMsgId, seq, serverTime, ackTime, ackTime)
            val message = messageDao.findByClientMsgId(clientMsgId) ?: return@withTransaction
            // The unread increment is 0 because an acked outgoing message never counts as unread.
            conversationRepository.upsertFromMessage(message, 0)
        }
        // Emitted after the transaction commits, so listeners that re-query see the acked row.
        notifyOutgoingMessageChanged(clientMsgId, LDSendStatus.SENT)
    }

    /**
     * Stores transfer progress only; no event is emitted. Progress is clamped, so 130 becomes 100
     * and -5 becomes 0, while send status 1 is written each time.
     */
    suspend fun updateSendingProgress(clientMsgId: String, attachmentState: Int, progress: Int) {
        messageDao.updateSendStatus(
            clientMsgId,
            1,
            attachmentState,
            progress.coerceIn(0, 100),
            System.currentTimeMillis()
        )
    }

    /**
     * Bounds every page request to between 1 and 200 rows, so 0 becomes 1 and 500 becomes 200.
     */
    fun clampPageSize(limit: Int): Int {
        return limit.coerceIn(1, 200)
    }

    /**
     * Emits three events for one conversation: the change itself, the conversation's unread count
     * (0 when the row is missing), and the total unread across conversations from
     * sumUnread(false). A blank id emits nothing.
     */
    suspend fun notifyConversationChanged(conversationId: String, reason: LDConversationChangeReason) {
        val normalizedConversationId = conversationId.trim()
        if (normalizedConversationId.isBlank()) {
            return
        }
        val conversation = conversationDao.findById(normalizedConversationId)
        LDConversationEventCenter.notifyConversationChanged(normalizedConversationId, reason)
        LDConversationEventCenter.notifyConversationUnreadChanged(
            normalizedConversationId,
            conversation?.unreadCount ?: 0
        )
        LDConversationEventCenter.notifyTotalUnreadCountChanged(conversationDao.sumUnread(false))
    }

    /**
     * Looks the message up by id. If nothing is found, no message or conversation event is sent.
     */
    suspend fun notifyMessageChangedById(messageId: String, reason: LDMessageChangeReason) {
        val message = messageDao.findByMsgId(messageId) ?: return
        LDChatEventCenter.notifyMessageChanged(message.conversationId, message.publicMessageId(), reason)
        notifyConversationChanged(message.conversationId, LDConversationChangeReason.LAST_MESSAGE)
    }

    suspend fun notifyMessageSendStateChangedById(messageId: String, status: LDSendStatus) {
        val message = messageDao.findByMsgId(messageId) ?: return
        LDChatEventCenter.notifyMessageSendStateChanged(message.conversationId, message.publicMessageId(), status)
        notifyConversationChanged(message.conversationId, LDConversationChangeReason.LAST_MESSAGE)
    }

    /**
     * Groups messages by conversation, so each conversation gets one conversation event after its
     * per-message send-state events. Messages with a blank client id are skipped entirely.
     */
    suspend fun notifyMessagesSendStateChanged(messages: List<MessageEntity>, status: LDSendStatus) {
        val messagesByConversation = messages
            .filter { it.clientMsgId.isNotBlank() }
            .groupBy { it.conversationId }
        for ((conversationId, conversationMessages) in messagesByConversation) {
            for (message in conversationMessages) {
                LDChatEventCenter.notifyMessageSendStateChanged(conversationId, message.publicMessageId(), status)
            }
            notifyConversationChanged(conversationId, LDConversationChangeReason.LAST_MESSAGE)
        }
    }

    /**
     * Resolves the client id through findByMsgId, then emits the send-state event and a
     * LAST_MESSAGE conversation event. A missing row emits nothing.
     */
    suspend fun notifyOutgoingMessageChanged(clientMsgId: String, status: LDSendStatus) {
        val message = messageDao.findByMsgId(clientMsgId) ?: return
        LDChatEventCenter.notifyMessageSendStateChanged(message.conversationId, message.publicMessageId(), status)
        notifyConversationChanged(message.conversationId, LDConversationChangeReason.LAST_MESSAGE)
    }

    /**
     * Builds the login cursors from the three global checkpoint scopes. Each seq cursor uses
     * cursorOf, so a pending seq already ahead of the committed one is reported. The notification
     * time is the larger of its last and pending server times, and a missing checkpoint
     * contributes 0.
     */
    suspend fun readLoginCursorSnapshot(): LoginCursorSnapshot {
        val global = checkpointDao.find("global", "__global__")
        val command = checkpointDao.find("command", "__global__")
        val notification = checkpointDao.find("notification", "__global__")
        return LoginCursorSnapshot(
            cursorOf(global),
            cursorOf(notification),
            max(notification?.lastServerTime ?: 0L, notification?.pendingServerTime ?: 0L),
            cursorOf(command)
        )
    }

    /**
     * Requests profiles for chat peers that have no local profile row. The peer is whichever party
     * is not the current user, or the sender when the user is neither. Peers are de-duplicated in
     * first-seen order. Each is refreshed on its own, and runCatching keeps one failing refresh
     * from stopping the rest.
     */
    suspend fun refreshMissingSingleProfiles(chats: List<ChatMessage>) {
        if (chats.isEmpty()) {
            return
        }
        val selfId = currentUserId()
        val missingUserIds = LinkedHashSet<String>()
        for (chat in chats) {
            if (!isSupportedSingleChat(chat)) {
                continue
            }
            val peerId = when (selfId) {
                chat.senderId -> chat.receiverId
                chat.receiverId -> chat.senderId
                else -> chat.senderId
            }.takeIf { it.isNotBlank() } ?: continue
            if (attachmentDao.getById(peerId) == null) {
                missingUserIds.add(peerId)
            }
        }
        for (userId in missingUserIds) {
            runCatching { contactManager.refreshUserProfiles(listOf(userId)) }
        }
    }

    /**
     * Matches an incoming message to a stored row by its header messageId. A blank id means no
     * echo lookup is made.
     */
    suspend fun findLocalEcho(message: IMProtocol.IMMessage): MessageEntity? {
        val messageId = message.header.messageId.takeIf { it.isNotBlank() } ?: return null
        return messageDao.findByMsgId(messageId)
    }

    /**
     * An anchor counts only when it belongs to this conversation and carries exactly this
     * orderKey. Otherwise it returns null, and the paging methods fall back to orderKey-only
     * queries.
     */
    suspend fun resolvePageAnchor(conversationId: String, orderKey: Long, anchorMessageId: String?): MessageEntity? {
        val normalizedAnchorId = anchorMessageId?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val anchor = messageDao.findByMsgId(normalizedAnchorId)
        return anchor?.takeIf { it.conversationId == conversationId && it.orderKey == orderKey }
    }

    /**
     * Puts a message back to send status 1 with progress 0 and the given attachment state, then
     * notifies SENDING.
     */
    suspend fun restartOutgoingMessage(clientMsgId: String, attachmentState: Int) {
        messageDao.resetToPending(clientMsgId, 1, attachmentState, 0, System.currentTimeMillis())
        notifyOutgoingMessageChanged(clientMsgId, LDSendStatus.SENDING)
    }

    /**
     * A blank id is ignored. Otherwise the local uri is stored and an ATTACHMENT change is
     * emitted, along with a LAST_MESSAGE conversation event.
     */
    suspend fun updateAttachmentLocalUri(clientMsgId: String, localUri: String?) {
        if (clientMsgId.isBlank()) {
            return
        }
        messageDao.updateAttachmentLocalUri(clientMsgId, localUri, System.currentTimeMillis())
        notifyMessageChangedById(clientMsgId, LDMessageChangeReason.ATTACHMENT)
    }

    suspend fun updateOutgoingAttachmentMeta(
        clientMsgId: String,
        mediaUrl: String?,
        thumbUrl: String?,
        contentType: String?,
        width: Int?,
        height: Int?,
        fileSize: Long?
    ) {
        // The DAO's slots are remote url, thumb local uri (null keeps the stored one), thumb url.
        messageDao.updateAttachmentInfo(
            clientMsgId,
            mediaUrl,
            null,
            thumbUrl,
            width,
            height,
            fileSize,
            System.currentTimeMillis()
        )
        // Emits an ATTACHMENT change for the message plus a LAST_MESSAGE event for its
        // conversation. Nothing is emitted if the id matches no row.
        notifyMessageChangedById(clientMsgId, LDMessageChangeReason.ATTACHMENT)
    }

    /**
     * Tracks a history pull that arrives in several batches. Each batch raises the pending cursors
     * by max. The committed cursors change only when the last batch lands. For example, with a
     * total of 3, batch 1 with seq 100 sets pending to 100 and syncState to 1. Batch 2 with seq 80
     * keeps 100. Batch 3 with seq 120 commits max(old, 120) and zeroes every pending field.
     */
    suspend fun upsertHistoryScopeCheckpoint(
        scopeType: String,
        scopeKey: String,
        batchIndex: Int,
        batchTotal: Int,
        totalCount: Long,
        maxSeq: Long?,
        maxServerTime: Long?
    ) {
        val now = System.currentTimeMillis()
        val checkpoint = checkpointDao.find(scopeType, scopeKey) ?: SyncCheckpointEntity(
            scopeType = scopeType,
            scopeId = scopeKey,
            createdAt = now,
            updatedAt = now
        )
        val pendingSeq = max(checkpoint.pendingServerSeq, maxSeq ?: 0L)
        val pendingServerTime = max(checkpoint.pendingServerTime, maxServerTime ?: 0L)
        // A total below 1 is treated as 1, and the index is clamped into 1 to total. So a
        // malformed total completes at once, and index 5 of 3 counts as the final batch.
        val total = if (batchTotal < 1) 1 else batchTotal
        val index = batchIndex.coerceIn(1, total)
        // Pending cursors are only promoted once the last batch has arrived
        val completed = index >= total
        checkpointDao.upsert(
            checkpoint.copy(
                lastServerSeq = if (completed) max(checkpoint.lastServerSeq, pendingSeq) else checkpoint.lastServerSeq,
                lastServerTime = if (completed) max(checkpoint.lastServerTime, pendingServerTime) else checkpoint.lastServerTime,
                pendingServerSeq = if (completed) 0L else pendingSeq,
                pendingServerTime = if (completed) 0L else pendingServerTime,
                pendingBatchIndex = if (completed) 0 else index,
                pendingBatchTotal = if (completed) 0 else total,
                pendingTotalCount = if (completed) 0L else totalCount.coerceAtLeast(0L),
                lastPullAt = now,
                syncState = if (completed) 0 else 1,
                lastError = null,
                updatedAt = now
            )
        )
    }

    /**
     * Entry point for every incoming payload. Single chat messages go through the code after the
     * when block, history batches are stored in chunks, and revokes become soft deletions. A
     * payload that fails to decode, or has any other kind, is dropped without error.
     */
    suspend fun upsertIncomingPayload(payload: ByteArray) {
        val decoded = decodeEnvelope(payload) ?: return
        val wrapper = decoded.message
        // The payload kind: a single chat message, a history batch or a revoke
        when (decoded.kind) {
            // A single chat message leaves the when block and continues to the single-message path
            // below.
            LDProtoBodyKind.CHAT_REC -> Unit
            LDProtoBodyKind.HISTORY_MSG_REC -> {
                val batch = HistoryBatchParser.parse(wrapper.historyMessages)
                // Each history message is merged with its own local echo. Unsupported or group
                // messages become null here and are skipped.
                val parsed = batch.messages.mapNotNull { message ->
                    toIncomingMessage(message, findLocalEcho(message))
                }
                // Zero or negative batch counters default to 1, so a batch without counters
                // finalizes the global checkpoint immediately.
                val batchIndex = wrapper.historyMessages.batchIndex.takeIf { it > 0 } ?: 1
                val batchTotal = wrapper.historyMessages.batchTotal.takeIf { it > 0 } ?: 1
                // Messages without a positive seq or server time contribute 0. A batch where every
                // value is 0 reports null, which leaves that checkpoint cursor untouched.
                val maxSeq = parsed.maxOfOrNull { it.message.seq ?: 0L }?.takeIf { it > 0L }
                val maxServerTime = parsed.maxOfOrNull { it.message.serverTime ?: 0L }?.takeIf { it > 0L }
                // Falls back to the number of parsed messages when the server sends no positive
                // total.
                val totalCount = wrapper.historyMessages.totalCount.takeIf { it > 0L } ?: parsed.size.toLong()
                val stateStore = MessageStorageRegistry.getOrCreateBundle(currentUserId()).stateStore
                // The header timestamp is used as the receive time when it is positive, and the
                // current time otherwise.
                val receivedAt = wrapper.header.timestamp.takeIf { it > 0L } ?: System.currentTimeMillis()
                Logger.info(
                    "MsgRepository",
                    formatLogEvent(
                        "HISTORY_SYNC",
                        "batch_received",
                        "batchIndex" to batchIndex,
                        "batchTotal" to batchTotal,
                        "totalCount" to totalCount,
                        "parsedMessages" to parsed.size,
                        "conversationCount" to parsed.map { it.message.conversationId }.distinct().size,
                        "readStateCount" to batch.readStates.size,
                        "deliveryConvId" to batch.deliveryState?.conversationId,
                        "deliverySeq" to batch.deliveryState?.seq
                    )
                )
                val conversationCount = parsed.map { it.message.conversationId }.distinct().size
                val newIdsByConversation = LinkedHashMap<String, MutableList<String>>()
                if (parsed.isNotEmpty()) {
                    // Writes in chunks of 50 rows, each in its own transaction. If a chunk throws,
                    // earlier chunks stay committed, while later chunks, events and checkpoints
                    // are skipped, so the global cursor does not advance past that batch.
                    for (chunk in parsed.chunked(50)) {
                        db.withTransaction {
                            // Newness is resolved for the whole chunk before any insert in it,
                            // since rows inserted earlier would otherwise read as existing.
                            val newIds = resolveNewIncomingMessageIds(chunk.map { it.message })
                            for (incoming in chunk) {
                                val message = incoming.message
                                val isNew = message.clientMsgId in newIds
                                messageDao.insert(message)
                                // Adds 1 to the conversation's unread count only for a message
                                // that is new and whose countsUnread flag is set. Re-delivered
                                // messages refresh the summary without raising unread.
                                conversationRepository.upsertFromMessage(
                                    message,
                                    if (isNew && incoming.countsUnread) 1 else 0
                                )
                                if (isNew) {
                                    newIdsByConversation.getOrPut(message.conversationId) { mutableListOf() }
                                        .add(message.publicMessageId())
                                }
                            }
                        }
                    }
                }
                // Received events go out once per conversation, in first-seen order, only after
                // every chunk has committed. They carry public ids of new messages only.
                for ((conversationId, messageIds) in newIdsByConversation) {
                    LDChatEventCenter.notifyMessagesReceived(conversationId, messageIds)
                }
                // The history read state, the delivery checkpoint and the global scope checkpoint
                // commit together, so the cursor never moves past state that was not applied.
                db.withTransaction {
                    stateStore.consumeHistoryState(batch, receivedAt)
                    batch.deliveryState?.let { delivery ->
                        upsertConversationCheckpoint(delivery.conversationId, delivery.seq, null)
                    }
                    upsertHistoryScopeCheckpoint(
                        "global",
                        "__global__",
                        batchIndex,
                        batchTotal,
                        totalCount,
                        maxSeq,
                        maxServerTime
                    )
                }
                Logger.info(
                    "MsgRepository",
                    formatLogEvent(
                        "HISTORY_SYNC",
                        "batch_applied",
                        "batchIndex" to batchIndex,
                        "batchTotal" to batchTotal,
                        "parsedMessages" to parsed.size,
                        "conversationCount" to conversationCount,
                        "readStateCount" to batch.readStates.size,
                        "deliveryApplied" to (batch.deliveryState != null)
                    )
                )
                // Profile refresh runs after all writes, so a slow or failing refresh cannot hold
                // up storing the batch.
                refreshMissingSingleProfiles(batch.messages.map { it.chatMessage })
                return
            }
            // Revokes return here and skip the single-message path.
            LDProtoBodyKind.REVOKE_REC -> {
                applyRevokeMessage(wrapper.revokeMessage)
                return
            }
            else -> return
        }
        val localEcho = findLocalEcho(wrapper)
        Logger.info(
            "MsgRepository",
            formatLogEvent(
                "MSG_ECHO",
                "match",
                "headerMessageId" to wrapper.header.messageId,
                "senderId" to wrapper.chatMessage.senderId,
                "receiverId" to wrapper.chatMessage.receiverId,
                "seq" to wrapper.chatMessage.seq,
                "localEchoMatched" to (localEcho != null),
                "localEchoClientMsgId" to (localEcho?.clientMsgId ?: ""),
                "localEchoServerMsgId" to (localEcho?.serverMsgId ?: "")
            )
        )
        // Unsupported or group messages are dropped here and nothing is stored.
        val incoming = toIncomingMessage(wrapper, localEcho) ?: return
        var newMessageId: String? = null
        db.withTransaction {
            val message = incoming.message
            // Newness is checked before the insert, inside the same transaction as the insert.
            val isNew = resolveNewIncomingMessageIds(listOf(message)).isNotEmpty()
            messageDao.insert(message)
            conversationRepository.upsertFromMessage(message, if (isNew && incoming.countsUnread) 1 else 0)
            // The conversation checkpoint advances with both this message's seq and its server
            // time, and never moves backwards.
            upsertConversationCheckpoint(message.conversationId, message.seq, message.serverTime)
            if (isNew) {
                // The id is captured inside the transaction and used after commit, so events are
                // emitted only once the write has succeeded.
                newMessageId = message.publicMessageId()
            }
        }
        val messageId = newMessageId
        // Only a message not seen before produces received and NEW_MESSAGE events. A re-delivered
        // message updates its row with no event.
        if (messageId != null) {
            val conversationId = incoming.message.conversationId
            LDChatEventCenter.notifyMessagesReceived(conversationId, listOf(messageId))
            notifyConversationChanged(conversationId, LDConversationChangeReason.NEW_MESSAGE)
        }
        refreshMissingSingleProfiles(listOf(wrapper.chatMessage))
    }

    /**
     * Commits cursors for a scope directly and clears any pending batch state in the same write,
     * for pulls that need no batching. Cursors still only move forward. When both values are null,
     * nothing is written.
     */
    suspend fun upsertScopeCheckpoint(scopeType: String, scopeKey: String, maxSeq: Long?, maxServerTime: Long?) {
        if (maxSeq == null && maxServerTime == null) {
            return
        }
        val now = System.currentTimeMillis()
        val checkpoint = checkpointDao.find(scopeType, scopeKey) ?: SyncCheckpointEntity(
            scopeType = scopeType,
            scopeId = scopeKey,
            createdAt = now,
            updatedAt = now
        )
        checkpointDao.upsert(
            checkpoint.copy(
                lastServerSeq = max(checkpoint.lastServerSeq, maxSeq ?: 0L),
                lastServerTime = max(checkpoint.lastServerTime, maxServerTime ?: 0L),
                pendingServerSeq = 0L,
                pendingServerTime = 0L,
                pendingBatchIndex = 0,
                pendingBatchTotal = 0,
                pendingTotalCount = 0L,
                lastPullAt = now,
                syncState = 0,
                lastError = null,
                updatedAt = now
            )
        )
    }

    /**
     * Pages older messages. When the anchor resolves, its localId is passed with orderKey to the
     * cursor query. Otherwise, including when the anchor is missing, blank or from another
     * position, the orderKey-only query is used.
     */
    override suspend fun pageBeforeAnchor(
        conversationId: String,
        orderKey: Long,
        anchorMessageId: String?,
        limit: Int
    ): List<MessageEntity> {
        val pageSize = clampPageSize(limit)
        val anchor = resolvePageAnchor(conversationId, orderKey, anchorMessageId)
            ?: return messageDao.getMessagesBeforeOrderKey(conversationId, orderKey, pageSize)
        return messageDao.getMessagesBeforeCursor(conversationId, orderKey, anchor.localId, pageSize)
    }

    /**
     * Writes send status 3 with the error details for a row found by message id, then emits FAILED
     * for it.
     */
    override suspend fun markFailedByMessageId(messageId: String, errorCode: Int?, errorMessage: String?) {
        messageDao.updateFailureByIds(messageId, 3, 0, errorCode, errorMessage, System.currentTimeMillis())
        notifyMessageSendStateChangedById(messageId, LDSendStatus.FAILED)
    }

    /**
     * Inserts a locally composed message before sending. It is stored as outgoing with direction
     * 0, send status 1 and progress 0. The row and the conversation summary are written in one
     * transaction, and SENDING is emitted after commit.
     */
    override suspend fun insertOutgoingPending(
        clientMsgId: String,
        conversationId: String,
        senderId: String,
        receiverId: String,
        messageType: Int,
        content: String,
        extra: String?,
        mentions: ByteArray?,
        quote: ByteArray?,
        quoteMessageId: String?,
        quoteState: Int,
        shareCard: ByteArray?,
        localPath: String?,
        localThumbPath: String?,
        mediaUrl: String?,
        thumbUrl: String?,
        width: Int?,
        height: Int?,
        contentType: String?,
        textExtra: String?,
        duration: Long?,
        fileSize: Long?,
        seq: Long
    ) {
        val now = System.currentTimeMillis()
        // Uses the preset seq as the sort key when it is positive, and the current time otherwise.
        // So seq 0 sorts by creation time, and the stored seq stays null.
        val orderKey = seq.takeIf { it > 0L } ?: now
        val customContent = if (messageType == ChatMessageType.CUSTOMIZED.number) {
            CustomContentParser.parse(extra)
        } else {
            null
        }
        // For customized messages, a content type parsed from extra overrides the one passed in.
        val resolvedContentType = customContent?.contentType ?: contentType
        val normalizedExtra = extra?.trim()?.takeIf { it.isNotBlank() }
        // For text messages, a non-blank trimmed extra is stored in the fileName column. Otherwise
        // textExtra is used.
        val resolvedTextExtra = if (messageType == ChatMessageType.TEXT.number && extra != null) {
            extra.trim().takeIf { it.isNotBlank() } ?: textExtra
        } else {
            textExtra
        }
        val presetSeq = seq.takeIf { it > 0L }
        // Image, audio, video and file messages start at transfer stage 1, and every other type
        // starts at 4.
        val attachmentState = when (messageType) {
            ChatMessageType.IMAGE.number,
            ChatMessageType.AUDIO.number,
            ChatMessageType.VIDEO.number,
            ChatMessageType.FILE.number -> 1
            else -> 4
        }
        val message = MessageEntity(
            clientMsgId = clientMsgId,
            conversationId = conversationId,
            senderId = senderId,
            receiverId = receiverId,
            messageType = messageType,
            content = content,
            payloadJson = normalizedExtra,
            atUserBytes = mentions,
            quoteMessageBytes = quote,
            quoteMessageId = quoteMessageId,
            quoteMessageState = quoteState,
            shareCardMessageBytes = shareCard,
            attachmentLocalUri = localPath,
            attachmentThumbLocalUri = localThumbPath,
            attachmentRemoteUrl = mediaUrl,
            attachmentThumbUrl = thumbUrl,
            attachmentWidth = width,
            attachmentHeight = height,
            mimeType = resolvedContentType,
            fileName = resolvedTextExtra,
            durationSec = duration,
            totalBytes = fileSize,
            seq = presetSeq,
            localTime = now,
            orderKey = orderKey,
            direction = 0,
            sendStatus = 1,
            transferStage = attachmentState,
            progress = 0,
            createdAt = now,
            updatedAt = now
        )
        db.withTransaction {
            messageDao.insert(message)
            // The unread increment is 0 because the user's own outgoing message is never unread.
            conversationRepository.upsertFromMessage(message, 0)
        }
        notifyOutgoingMessageChanged(clientMsgId, LDSendStatus.SENDING)
    }

    override suspend fun pageBefore(conversationId: String, orderKey: Long, limit: Int): List<MessageEntity> {
        // The same as pageBefore with anchor resolution skipped.
        return messageDao.getMessagesBeforeOrderKey(conversationId, orderKey, clampPageSize(limit))
    }

    /**
     * Trims both ids and ignores blanks, then deletes one message with deletion events, using the
     * user-deletion path.
     */
    override suspend fun deleteMessage(conversationId: String, messageId: String, reason: String?) {
        val normalizedConversationId = conversationId.trim()
        val normalizedMessageId = messageId.trim()
        if (normalizedConversationId.isBlank() || normalizedMessageId.isBlank()) {
            return
        }
        deleteMessages(normalizedConversationId, listOf(normalizedMessageId), reason)
    }

    /**
     * The newer-direction counterpart of pageBeforeAnchor, with the same anchor fallback rules.
     */
    override suspend fun pageAfterAnchor(
        conversationId: String,
        orderKey: Long,
        anchorMessageId: String?,
        limit: Int
    ): List<MessageEntity> {
        val pageSize = clampPageSize(limit)
        val anchor = resolvePageAnchor(conversationId, orderKey, anchorMessageId)
            ?: return messageDao.getMessagesAfterOrderKey(conversationId, orderKey, pageSize)
        return messageDao.getMessagesAfterCursor(conversationId, orderKey, anchor.localId, pageSize)
    }

    override suspend fun pageAfter(conversationId: String, orderKey: Long, limit: Int): List<MessageEntity> {
        return messageDao.getMessagesAfterOrderKey(conversationId, orderKey, clampPageSize(limit))
    }

    /**
     * Applies a server revoke. The wire conversation id is mapped to a local one for the current
     * user. The rows are soft-deleted with reason 2 and without deleted events. A revoked event is
     * then emitted for every non-blank id, even if no stored row matched. A blank conversation id
     * or an empty id list does nothing.
     */
    suspend fun applyRevokeMessage(revoke: RevokeMessage) {
        val conversationId = revoke.convId
            .takeIf { it.isNotBlank() }
            ?.let { LDProtoConversationResolver.resolveConversationId(currentUserId(), it) }
            ?: return
        val messageIds = revoke.messageIdList.filter { it.isNotBlank() }
        if (messageIds.isEmpty()) {
            return
        }
        deleteMessagesInternal(conversationId, messageIds, false, 2)
        for (messageId in messageIds) {
            LDChatEventCenter.notifyMessageRevoked(conversationId, messageId)
        }
    }

    /**
     * Builds a LIKE contains-pattern for use with ESCAPE '\'. The backslash is escaped first so
     * the escapes added later are not doubled. For example, "50%_a" becomes "%50\%\_a%".
     */
    fun likePattern(keyword: String): String {
        return "%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
    }

    /**
     * Converts a wire message into an entity, merging it with its local echo. Wire values win when
     * present, and missing or blank ones fall back to the echo. The echo's identity, local paths,
     * order and deletion or archive flags are kept. The result is always stored with send status 2
     * and transfer stage 0.
     */
    fun toIncomingMessage(message: IMProtocol.IMMessage, localEcho: MessageEntity?): IncomingMessage? {
        val chat = message.chatMessage
        // Group chats and unsupported types return null, which callers treat as a skip.
        if (!isSupportedSingleChat(chat)) {
            return null
        }
        val now = System.currentTimeMillis()
        val messageId = message.header.messageId
        // A blank header id throws IllegalArgumentException, which propagates to the caller,
        // because the id is needed for the client and server ids below.
        require(!messageId.isBlank()) { "incoming header.messageId is blank" }
        // Prefers the chat timestamp, then the header timestamp. Null when neither is positive.
        val serverTime = chat.timestamp.takeIf { it > 0L } ?: message.header.timestamp.takeIf { it > 0L }
        val seq = chat.seq.takeIf { it > 0L }
        val selfId = currentUserId()
        // A wire quote is merged with the quote decoded from the echo. Without a wire quote, only
        // the echo's quote is used.
        val quoteInfo = if (chat.hasQuote()) {
            chat.quote.toQuoteInfo(MessageExtrasCodec.decodeQuote(localEcho?.quoteMessageBytes))
        } else {
            MessageExtrasCodec.decodeQuote(localEcho?.quoteMessageBytes)
        }
        val quote = quoteInfo?.let { MessageExtrasCodec.encodeQuote(it) } ?: localEcho?.quoteMessageBytes
        val quoteMessageId = quoteInfo?.quoteMessageId?.takeIf { it.isNotBlank() } ?: localEcho?.quoteMessageId
        val localQuoteState = localEcho?.quoteMessageState ?: 0
        // A nonzero stored quote state always wins. Otherwise a revoked quote gives 2, and
        // anything else gives 0.
        val quoteState = if (localQuoteState != 0) {
            localQuoteState
        } else if (quoteInfo?.revoked == true) {
            2
        } else {
            0
        }
        // Share-card bytes come from the wire only for share-card messages that carry a card. A
        // serialization failure or any other case falls back to the echo's bytes.
        val shareCard = (if (chat.messageType == ChatMessageType.SHARE_CARD.number && chat.hasShareCard()) {
            runCatching { chat.shareCard.toByteArray() }.getOrNull()
        } else {
            null
        }) ?: localEcho?.shareCardMessageBytes
        val incomingMentions = if (chat.atUserListList.isEmpty()) {
            null
        } else {
            // The at-user list is wrapped in an otherwise empty ChatMessage, so the codec can
            // decode the mentions from those bytes.
            ChatMessage.newBuilder().addAllAtUserList(chat.atUserListList).build().toByteArray()
        }
        var mentions = localEcho?.atUserBytes
        val decodedMentions = MessageExtrasCodec.decodeMentions(incomingMentions)
        if (decodedMentions.isNotEmpty()) {
            // Blank display names fall back to the names already stored for the local echo
            val localMentions = MessageExtrasCodec.decodeMentions(mentions).associateBy { it.userId.trim() }
            val resolvedMentions = decodedMentions.map { mention ->
                if (mention.userId == "-1") {
                    mention.copy(nickname = "\u6240\u6709\u4eba")
                } else {
                    val displayName = mention.nickname.trim()
                    if (displayName.isNotBlank()) {
                        mention.copy(nickname = displayName)
                    } else {
                        mention.copy(
                            nickname = localMentions[mention.userId.trim()]?.nickname?.trim() ?: ""
                        )
                    }
                }
            }
            // If re-encoding yields null, the raw wire mention bytes are stored instead.
            mentions = MessageExtrasCodec.encodeMentions(resolvedMentions) ?: incomingMentions
        }
        val customContent = if (chat.messageType == ChatMessageType.CUSTOMIZED.number) {
            CustomContentParser.parse(chat.extra)
        } else {
            null
        }
        // Without an echo, the conversation is keyed by the peer. For example, self "u1" sending
        // to "u2" gives "u2". When self is neither party, the sender's id is used.
        val conversationId = localEcho?.conversationId ?: when (currentUserId()) {
            chat.senderId -> chat.receiverId
            chat.receiverId -> chat.senderId
            else -> chat.senderId
        }
        // Without an echo, a message from self is outgoing (0) and anything else is incoming (1).
        val direction = localEcho?.direction ?: if (chat.senderId == selfId) 0 else 1
        val serverMsgId = localEcho?.serverMsgId?.takeIf { it.isNotBlank() } ?: messageId
        val previousOrderKey = localEcho?.orderKey ?: Long.MIN_VALUE
        // The sort key never moves backwards for an echo. An echo at 1000 with server time 990
        // keeps 1000. With no echo, Long.MIN_VALUE makes it the server time, or now when the
        // server time is missing.
        val orderKey = max(previousOrderKey, serverTime?.takeIf { it > 0L } ?: now)
        val isOutgoingEcho = localEcho != null && localEcho.direction == 0
        // Only messages from others with the wire unread flag equal to 1 raise unread.
        val countsUnread = chat.senderId != selfId && chat.unread == 1
        // The echo's localId and clientMsgId are carried over so the stored row keeps its
        // identity. Without an echo, these are 0 and the header id.
        val rowId = localEcho?.localId ?: 0L
        val clientMsgId = localEcho?.clientMsgId ?: messageId
        // For example, a media url ending in "/docs/report.pdf?v=2#top" gives "report.pdf". If no
        // usable segment remains, the original content is kept.
        val content = if (chat.messageType == ChatMessageType.FILE.number) {
            // File messages without a name use the last path segment of the media url
            chat.content.takeIf { it.isNotBlank() }
                ?: chat.media.url?.trim()?.takeIf { it.isNotBlank() }
                    ?.substringAfterLast('/')
                    ?.substringBefore('?')
                    ?.substringBefore('#')
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                ?: chat.content
        } else {
            chat.content
        }
        val localPath = localEcho?.attachmentLocalUri
        val localThumbPath = localEcho?.attachmentThumbLocalUri
        // Remote url, thumbnail url, size values and file size use only the wire values, and blank
        // or zero becomes null. Duration and mime type, by contrast, fall back to the echo.
        val mediaUrl = chat.media.url.takeIf { it.isNotBlank() }
        val thumbUrl = chat.media.thumbnailUrl.takeIf { it.isNotBlank() }
        val width = chat.media.width.takeIf { it > 0 }
        val height = chat.media.height.takeIf { it > 0 }
        // Mime type precedence: parsed custom content first, then the wire mime type, then the
        // echo's.
        val contentType = customContent?.contentType
            ?: chat.media.mimeType.takeIf { it.isNotBlank() }
            ?: localEcho?.mimeType
        val extra = chat.extra.trim().takeIf { it.isNotBlank() } ?: localEcho?.payloadJson
        // As with outgoing messages, a text message's non-blank extra goes into fileName. Other
        // types keep the echo's value.
        val textExtra = if (chat.messageType == ChatMessageType.TEXT.number) {
            chat.extra.trim().takeIf { it.isNotBlank() } ?: localEcho?.fileName
        } else {
            localEcho?.fileName
        }
        val duration = chat.media.duration.takeIf { it > 0L } ?: localEcho?.durationSec
        val fileSize = chat.media.fileSize.takeIf { it > 0L }
        val resolvedSeq = seq ?: localEcho?.seq
        val sendTime = localEcho?.localTime ?: now
        // Progress is 100 for new messages and outgoing echoes. An incoming echo keeps its stored
        // progress.
        val progress = if (isOutgoingEcho || localEcho == null) 100 else localEcho.progress
        // Deletion is sticky: a locally deleted echo stays deleted even if the wire says
        // otherwise.
        val isDeleted = localEcho?.isDeleted == true || chat.deleted == 1
        val isMarked = localEcho?.isArchived ?: false
        val createdAt = localEcho?.createdAt ?: now
        val entity = MessageEntity(
            localId = rowId,
            clientMsgId = clientMsgId,
            serverMsgId = serverMsgId,
            conversationId = conversationId,
            senderId = chat.senderId,
            receiverId = chat.receiverId,
            messageType = chat.messageType,
            content = content,
            payloadJson = extra,
            atUserBytes = mentions,
            quoteMessageBytes = quote,
            quoteMessageId = quoteMessageId,
            quoteMessageState = quoteState,
            shareCardMessageBytes = shareCard,
            attachmentLocalUri = localPath,
            attachmentThumbLocalUri = localThumbPath,
            attachmentRemoteUrl = mediaUrl,
            attachmentThumbUrl = thumbUrl,
            attachmentWidth = width,
            attachmentHeight = height,
            mimeType = contentType,
            fileName = textExtra,
            durationSec = duration,
            totalBytes = fileSize,
            seq = resolvedSeq,
            serverTime = serverTime,
            localTime = sendTime,
            orderKey = orderKey,
            direction = direction,
            sendStatus = 2,
            transferStage = 0,
            progress = progress,
            isDeleted = isDeleted,
            isArchived = isMarked,
            createdAt = createdAt,
            updatedAt = now
        )
        return IncomingMessage(0, entity, countsUnread)
    }

    /**
     * Returns an empty string when ContactHelper has no current user id.
     */
    fun currentUserId(): String {
        return ContactHelper.currentUserId().orEmpty()
    }

    suspend fun deleteMessages(conversationId: String, messageIds: List<String>, reason: String?) {
        // User-initiated deletion: soft-deletes with reason 1 and emits deleted events.
        deleteMessagesInternal(conversationId, messageIds, true, 1)
    }

    /**
     * Shared soft-delete path. Ids are trimmed, de-duplicated and stripped of blanks. The ids are
     * expanded to client and server forms before the soft delete. Quote state and the conversation
     * summary are touched only if at least one row was actually deleted. Events follow commit only
     * when notify is set.
     */
    suspend fun deleteMessagesInternal(
        conversationId: String,
        messageIds: List<String>,
        notify: Boolean,
        deleteReason: Int
    ) {
        val normalizedConversationId = conversationId.trim()
        val normalizedMessageIds = messageIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        if (normalizedConversationId.isBlank() || normalizedMessageIds.isEmpty()) {
            return
        }
        val now = System.currentTimeMillis()
        var deleted = false
        db.withTransaction {
            // Expansion runs before softDeleteByIds, while the matched rows are still in their
            // undeleted state.
            val affectedIds = resolveDeletedQuoteMessageIds(normalizedConversationId, normalizedMessageIds)
            val deletedCount = messageDao.softDeleteByIds(normalizedConversationId, normalizedMessageIds, now)
            if (deletedCount > 0) {
                deleted = true
                // The expanded client and server id set is used here and in the summary refresh,
                // so both id forms are covered.
                messageDao.updateQuoteState(normalizedConversationId, affectedIds, 1, now)
                refreshConversationSummaryAfterMessageDeletion(normalizedConversationId, affectedIds, now)
            }
        }
        if (!deleted || !notify) {
            return
        }
        // The deleted event carries the normalized ids as given, not the expanded set.
        LDChatEventCenter.notifyMessagesDeleted(normalizedConversationId, normalizedMessageIds)
        notifyConversationChanged(normalizedConversationId, LDConversationChangeReason.LAST_MESSAGE)
    }

    /**
     * A scope's seq cursor is the larger of committed and pending, so for example last 100 and
     * pending 140 gives 140. A null checkpoint gives 0.
     */
    fun cursorOf(checkpoint: SyncCheckpointEntity?): Long {
        return max(checkpoint?.lastServerSeq ?: 0L, checkpoint?.pendingServerSeq ?: 0L)
    }

    /**
     * Fails every message still in send status 1, moving it to status 3 with code -7001. The
     * sending rows are read before the update so the FAILED events can name them. Events go out
     * only when at least one row changed. Returns the updated count.
     */
    suspend fun failInterruptedSending(errorMessage: String): Int {
        val now = System.currentTimeMillis()
        val sendingMessages = messageDao.getMessagesByStatus(1)
        val updatedCount = messageDao.failSending(1, 3, 0, -7001, errorMessage, now)
        if (updatedCount > 0) {
            notifyMessagesSendStateChanged(sendingMessages, LDSendStatus.FAILED)
        }
        return updatedCount
    }

    /**
     * Finds the newest live text message in one conversation whose content contains the keyword.
     * The match is escaped through likePattern. Archived conversations are skipped unless the
     * setting includes them. The hit is reloaded through findMessageById. Blank input, no match,
     * or any query error returns null.
     */
    suspend fun findLatestTextMessageMatch(conversationId: String, keyword: String): MessageEntity? {
        val normalizedConversationId = conversationId.trim()
        val normalizedKeyword = keyword.trim()
        if (normalizedConversationId.isBlank() || normalizedKeyword.isBlank()) {
            return null
        }
        val includeArchived = LDSettingsManagerImpl.isIncludeArchived()
        return runCatching {
            // The LEFT JOIN with COALESCE treats a message with no conversation row as unarchived.
            // The include flag is bound as "1" or "0" to short-circuit the archive test.
            db.openHelper.readableDatabase.query(
                "SELECT clientMsgId\nFROM ld_message msg\nLEFT JOIN ld_conversation conv ON conv.conversationId = msg.conversationId\nWHERE msg.conversationId = ?\n  AND msg.isDeleted = 0\n  AND msg.messageType = ?\n  AND msg.content LIKE ? ESCAPE '\\'\n  AND (? OR COALESCE(conv.archivedAt, 0) = 0)\nORDER BY msg.orderKey DESC\nLIMIT 1",
                arrayOf<Any>(
                    normalizedConversationId,
                    ChatMessageType.TEXT.number,
                    likePattern(normalizedKeyword),
                    if (includeArchived) "1" else "0"
                )
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    return@use null
                }
                val clientMsgId = cursor.getString(cursor.getColumnIndexOrThrow("clientMsgId"))?.trim() ?: ""
                if (clientMsgId.isBlank()) {
                    null
                } else {
                    findMessageById(clientMsgId)
                }
            }
        }.getOrNull()
    }

    data class TextConversationHit(val conversationId: String, val matchCount: Int)

    /** Conversations whose live text messages contain [keyword], with how many match, most matches first. */
    suspend fun searchTextConversations(keyword: String): List<TextConversationHit> {
        val normalizedKeyword = keyword.trim()
        if (normalizedKeyword.isBlank()) {
            return emptyList()
        }
        val includeArchived = LDSettingsManagerImpl.isIncludeArchived()
        /**
         * Any query failure yields an empty list instead of throwing.
         */
        return runCatching {
            db.openHelper.readableDatabase.query(
                "SELECT msg.conversationId, COUNT(*)\nFROM ld_message msg\nLEFT JOIN ld_conversation conv ON conv.conversationId = msg.conversationId\nWHERE msg.isDeleted = 0\n  AND msg.messageType = ?\n  AND msg.content LIKE ? ESCAPE '\\'\n  AND (? OR COALESCE(conv.archivedAt, 0) = 0)\nGROUP BY msg.conversationId\nORDER BY COUNT(*) DESC, MAX(msg.orderKey) DESC",
                arrayOf<Any>(ChatMessageType.TEXT.number, likePattern(normalizedKeyword), if (includeArchived) "1" else "0")
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // Column 0 is the conversation id and column 1 is the match count, in the
                        // SELECT's order.
                        add(TextConversationHit(cursor.getString(0), cursor.getInt(1)))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * A blank id returns null without a query.
     */
    suspend fun findMessageById(messageId: String): MessageEntity? {
        if (messageId.isBlank()) {
            return null
        }
        return messageDao.findByMsgId(messageId)
    }

    /**
     * A blank id returns false without a query.
     */
    suspend fun hasMessageByClientMsgId(clientMsgId: String): Boolean {
        if (clientMsgId.isBlank()) {
            return false
        }
        return messageDao.findByClientMsgId(clientMsgId) != null
    }

    /**
     * Makes sure the global checkpoint and one per conversation exist, creating missing rows and
     * rewriting existing ones unchanged. Conversation ids are trimmed, de-duplicated and stripped
     * of blanks. Returns the global cursors as stored, or the entity defaults for a fresh row,
     * with the count of normalized ids.
     */
    suspend fun initializeMessageSync(conversationIds: List<String>): MessageSyncState {
        val now = System.currentTimeMillis()
        val global = checkpointDao.find("global", "__global__") ?: SyncCheckpointEntity(
            scopeType = "global",
            scopeId = "__global__",
            createdAt = now,
            updatedAt = now
        )
        checkpointDao.upsert(global)
        val normalizedConversationIds = conversationIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        for (conversationId in normalizedConversationIds) {
            val checkpoint = checkpointDao.find("conversation", conversationId) ?: SyncCheckpointEntity(
                scopeType = "conversation",
                scopeId = conversationId,
                createdAt = now,
                updatedAt = now
            )
            checkpointDao.upsert(checkpoint)
        }
        return MessageSyncState(global.lastServerSeq, global.lastServerTime, normalizedConversationIds.size)
    }

    /**
     * Filters what this store accepts: only non-group chats of eight types, namely text, audio,
     * image, video, file, emoji, customized and share card. toIncomingMessage and
     * refreshMissingSingleProfiles both drop anything it rejects.
     */
    fun isSupportedSingleChat(chat: ChatMessage): Boolean {
        // The group flag is looked up reflectively; a missing getter counts as a single chat
        val isGroup = runCatching {
            (chat.javaClass.getMethod("getIsGroup").invoke(chat) as? Int) ?: 0
        }.getOrDefault(0)
        // Any nonzero group flag rejects the message, even when its type is supported.
        if (isGroup != 0) {
            return false
        }
        return when (chat.messageType) {
            ChatMessageType.TEXT.number,
            ChatMessageType.AUDIO.number,
            ChatMessageType.IMAGE.number,
            ChatMessageType.VIDEO.number,
            ChatMessageType.FILE.number,
            ChatMessageType.EMOJI.number,
            ChatMessageType.CUSTOMIZED.number,
            ChatMessageType.SHARE_CARD.number -> true
            else -> false
        }
    }

    /**
     * Counterpart of markFailedByMessageId for a client id. Writes status 3 with the error
     * details, then emits FAILED.
     */
    suspend fun markFailedByClientId(clientMsgId: String, errorCode: Int?, errorMessage: String?) {
        messageDao.updateFailure(clientMsgId, 3, 0, errorCode, errorMessage, System.currentTimeMillis())
        notifyOutgoingMessageChanged(clientMsgId, LDSendStatus.FAILED)
    }

    /**
     * Sets quote state 1 directly for the given ids. Unlike the deletion path, the ids are used
     * without expanding them to server ids. A conversation event is emitted only when at least one
     * row changed. Blank input does nothing.
     */
    suspend fun markQuoteSourceUnavailable(conversationId: String, messageIds: List<String>) {
        val normalizedConversationId = conversationId.trim()
        val normalizedMessageIds = messageIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        if (normalizedConversationId.isBlank() || normalizedMessageIds.isEmpty()) {
            return
        }
        val updatedCount = messageDao.updateQuoteState(
            normalizedConversationId,
            normalizedMessageIds,
            1,
            System.currentTimeMillis()
        )
        if (updatedCount <= 0) {
            return
        }
        notifyConversationChanged(normalizedConversationId, LDConversationChangeReason.LAST_MESSAGE)
    }
}
