/*
 * Decodes chat command payloads, applies each command's database effects inside a Room
 * transaction, and advances a sync checkpoint row keyed by "command" and "__global__".
 * consumePayload is the entry point. applyIncomingCommand does the direct writes and may return a
 * CommandAction. consumePayload holds that action and runs it through applyAction only after the
 * transaction has finished. Live commands commit the checkpoint at once. History batches instead
 * keep the progress in pending fields until their last page arrives. Both checkpoint methods read
 * and rewrite the same row through checkpointStore.
 */
package com.talrorel.core.impl.storage.chat

import androidx.room.withTransaction
import app.support.mapping.decodeEnvelope
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatCommand
import com.talrorel.core.common.event.AppEvent
import app.sdk.common.api.presence.ScopeStatus
import app.events.EventChannel
import app.transfer.upload.state.OnlineScope
import app.transfer.upload.state.ScopeKey
import app.transfer.upload.state.ScopeStatusStore
import com.talrorel.core.impl.protocol.model.LDProtoBodyKind
import app.store.state.MessageStorageRegistry
import app.client.data.local.store.friend.db.entity.ContactRelation
import app.im.sdk.core.storage.local.db.entity.SyncCheckpointEntity as CheckpointEntity
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.CommandType
import com.talrorel.core.common.event.LDSdkEventReason
import com.talrorel.core.common.event.LDSdkEventType
import com.talrorel.core.impl.chat.runtime.LDProtoConversationResolver
import com.talrorel.core.impl.contact.LDContactEventCenter
import com.talrorel.core.impl.event.LDInternalDomainEventSource
import com.talrorel.core.impl.network.model.friend.LDFriendStatus
import com.talrorel.core.impl.storage.conversation.LDConversationReadModelUpdater
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

internal class LDCommandStore(
    private val db: LDMessageDatabase
) {
    /**
     * Shared by both checkpoint methods. Every call runs inside a transaction that consumePayload
     * opens.
     */
    private val checkpointStore = db.syncCheckpointDao()

    /**
     * Runs inside the caller's transaction. Disturb and archive changes are written here directly.
     * Deleting messages, the auth event and the online-visibility change come back as a
     * CommandAction so that they run after commit. Unknown types and missing targets return null.
     */
    private suspend fun applyIncomingCommand(command: ChatCommand): CommandAction? {
        return when (command.commandTypeValue) {
            CommandType.ACCOUNT_BAN.number -> {
                // A nonzero uid acts as the ban flag, so a ban command with uid 0 produces no
                // action.
                if (command.uid.isNonZero()) {
                    // The message falls back from content to reason to fixed text. The command's
                    // status is passed through as the event code.
                    CommandAction.EmitAuthExpired(
                        command.content.takeIf { it.isNotBlank() }
                            ?: command.reason.takeIf { it.isNotBlank() }
                            ?: "account has been banned",
                        command.status
                    )
                } else {
                    null
                }
            }

            CommandType.DO_NOT_DISTURB.number -> {
                applySingleChatDisturbCommand(command)
                null
            }

            CommandType.ARCHIVE.number -> {
                val ownerId = MessageStorageRegistry.getOwner()
                // A blank target, or one equal to the owner, resolves to null and nothing is
                // archived. A nonzero uid means archive, and zero means unarchive.
                val targetConversationId = resolveTargetConversation(command, ownerId)
                if (targetConversationId != null) {
                    LDConversationReadModelUpdater(db).updateArchiveCachedBulk(
                        0,
                        listOf(targetConversationId),
                        command.uid.isNonZero(),
                        LDInternalDomainEventSource.WEBSOCKET_COMMAND
                    )
                }
                null
            }

            CommandType.MESSAGE_DELETE.number -> {
                // A blank targetId yields null, so the command is dropped before any ids are
                // parsed.
                val conversationId = command.targetId.takeIf { it.isNotBlank() }?.let {
                    LDProtoConversationResolver.resolveConversationId(MessageStorageRegistry.getOwner(), it)
                }
                if (conversationId != null) {
                    // The ids may be carried in the content or, failing that, in the reason field.
                    val messageIds = parseMessageIds(command.content).ifEmpty { parseMessageIds(command.reason) }
                    if (messageIds.isNotEmpty()) {
                        CommandAction.DeleteMessages(
                            conversationId = conversationId,
                            messageIds = messageIds
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }

            CommandType.USER_ONLINE.number -> {
                // Fallback chain: with operatorId " " and targetId "u7", the target becomes "u7".
                // If the owner is blank as well, the result is null and no action is returned.
                val targetUserId = command.operatorId
                    .trim()
                    .ifBlank { command.targetId.trim() }
                    .ifBlank { MessageStorageRegistry.getOwner().trim() }
                    .ifBlank { null }
                targetUserId?.let { userId ->
                    CommandAction.UpdateUserOnlineVisibility(
                        userId = userId,
                        visible = command.uid.isNonZero()
                    )
                }
            }

            else -> null
        }
    }

    /**
     * Pages through a history batch. requestSize is read as the current page number and returnSize
     * as the total number of pages. Example: with requestSize 2 and returnSize 5, the row stays
     * unfinished with syncState 1, pendingBatchIndex 2 and pendingBatchTotal 5. With requestSize 5
     * and returnSize 5, the pending maxima move into lastServerSeq and lastServerTime, and the
     * pending fields are reset to zero.
     */
    private suspend fun upsertHistoryScopeCheckpoint(
        domain: String,
        scopeKey: String,
        requestSize: Int,
        returnSize: Int,
        returnCount: Long,
        maxSeq: Long?,
        maxTime: Long?
    ) {
        val now = System.currentTimeMillis()
        val current = checkpointStore.find(domain, scopeKey)
            ?: CheckpointEntity(
                scopeType = domain,
                scopeId = scopeKey,
                createdAt = now,
                updatedAt = now
            )
        // Keeps the largest value seen across earlier pages, so the maximum over the whole run
        // survives until the last page. A null maximum counts as 0.
        val mergedReadTime = maxOf(current.pendingServerSeq, maxSeq ?: 0L)
        val mergedSyncTime = maxOf(current.pendingServerTime, maxTime ?: 0L)
        val mergedReturned = returnSize.coerceAtLeast(1)
        // Clamps the page number into 1..total. A requestSize of 7 against a returnSize of 5
        // becomes 5, so that page counts as finished.
        val mergedRequested = requestSize.coerceIn(1, mergedReturned)
        // Once the last page is reached the pending values are folded into the committed ones.
        val isFinished = mergedRequested >= mergedReturned
        checkpointStore.upsert(
            current.copy(
                lastServerSeq = if (isFinished) maxOf(current.lastServerSeq, mergedReadTime) else current.lastServerSeq,
                lastServerTime = if (isFinished) maxOf(current.lastServerTime, mergedSyncTime) else current.lastServerTime,
                pendingServerSeq = if (isFinished) 0L else mergedReadTime,
                pendingServerTime = if (isFinished) 0L else mergedSyncTime,
                pendingBatchIndex = if (isFinished) 0 else mergedRequested,
                pendingBatchTotal = if (isFinished) 0 else mergedReturned,
                pendingTotalCount = if (isFinished) 0L else returnCount.coerceAtLeast(0L),
                lastPullAt = now,
                syncState = if (isFinished) 0 else 1,
                lastError = null,
                updatedAt = now
            )
        )
    }

    /**
     * A payload that cannot be decoded returns silently, and envelope kinds other than the two
     * command kinds are ignored.
     */
    suspend fun consumePayload(payload: ByteArray) {
        val envelope = decodeEnvelope(payload) ?: return
        when (envelope.type) {
            LDProtoBodyKind.COMMAND_REC -> {
                val command = envelope.message.commandReq
                // Set inside the transaction lambda and used after it. If the transaction throws,
                // neither the action nor the checkpoint write takes effect.
                var postAction: CommandAction? = null
                db.withTransaction {
                    postAction = applyIncomingCommand(command)
                    // A seq or time that is zero or negative becomes null. When both are null,
                    // upsertScopeCheckpoint writes nothing.
                    upsertScopeCheckpoint(
                        "command",
                        "__global__",
                        maxSyncSeq = command.seq.takeIf { it > 0L },
                        maxSyncTime = command.time.takeIf { it > 0L }
                    )
                }
                postAction?.let { applyAction(it) }
            }

            LDProtoBodyKind.HISTORY_COMMAND_REC -> {
                val batch = envelope.message.historyCommands
                // Computed over the unsorted list. An empty batch, or a maximum that is not
                // positive, gives null.
                val batchMaxSeq = batch.commandsList.maxOfOrNull { it.seq }?.takeIf { it > 0L }
                val batchMaxTime = batch.commandsList.maxOfOrNull { it.time }?.takeIf { it > 0L }
                val postActions = mutableListOf<CommandAction>()
                db.withTransaction {
                    // Applies commands ordered by seq, then by time, so a later disturb or archive
                    // toggle in the same batch wins over an earlier one.
                    batch.commandsList
                        .sortedWith(compareBy<ChatCommand> { it.seq }.thenBy { it.time })
                        .forEach { command ->
                            applyIncomingCommand(command)?.let(postActions::add)
                        }
                    upsertHistoryScopeCheckpoint(
                        "command",
                        "__global__",
                        requestSize = batch.requestSize.takeIf { it > 0 } ?: 1,
                        returnSize = batch.returnSize.takeIf { it > 0 } ?: 1,
                        returnCount = batch.returnCount.takeIf { it > 0L } ?: batch.commandsList.size.toLong(),
                        maxSeq = batchMaxSeq,
                        maxTime = batchMaxTime
                    )
                }
                // Actions run after commit, in the same sorted order in which they were collected.
                postActions.forEach { applyAction(it) }
            }

            else -> Unit
        }
    }

    private fun Long.isNonZero(): Boolean = this != 0L

    /**
     * Runs outside any transaction, after the database writes have been committed.
     */
    private suspend fun applyAction(action: CommandAction) {
        when (action) {
            is CommandAction.DeleteMessages -> {
                val ownerId = MessageStorageRegistry.getOwner()
                // With no current owner there is no repository bundle to use, so the deletion is
                // skipped.
                if (ownerId.isBlank()) return
                MessageStorageRegistry.getOrCreateBundle(ownerId).chatRepository
                    .deleteMessages(action.conversationId, action.messageIds, "message_delete")
            }

            is CommandAction.EmitAuthExpired -> {
                EventChannel.publish(
                    AppEvent(
                        type = LDSdkEventType.AUTH_EXPIRED,
                        code = action.code,
                        message = action.message,
                        reason = LDSdkEventReason.AUTH_INVALID,
                        handled = false
                    )
                )
            }

            is CommandAction.UpdateUserOnlineVisibility -> {
                val targetUserId = action.userId.trim()
                if (targetUserId.isNotBlank()) {
                    // Updates the state atomically. If no key matches the user, one FALLBACK-scope
                    // entry is added with the new visibility. Otherwise every entry for that user
                    // has its visible flag replaced.
                    ScopeStatusStore.state.update { current ->
                        val matchedKeys = current.filterKeys { it.userId == targetUserId }
                        if (matchedKeys.isEmpty()) {
                            current + (ScopeKey(
                                targetUserId,
                                OnlineScope.FALLBACK.backendValue()
                            ) to ScopeStatus(
                                targetUserId,
                                null,
                                action.visible,
                                false,
                                null,
                                null,
                                emptyList()
                            ))
                        } else {
                            current.mapValues { (key, value) ->
                                if (key.userId != targetUserId) value else value.copy(visible = action.visible)
                            }
                        }
                    }
                }
                // Runs even when the user id was blank, republishing the names currently in the
                // FALLBACK scope.
                LDContactEventCenter.notifyFriendOnlineIdsChanged(
                    ScopeStatusStore.getNamesForScope(OnlineScope.FALLBACK)
                )
            }
        }
    }

    /**
     * Side effects that applyIncomingCommand defers until its transaction has committed.
     */
    private sealed interface CommandAction {
        data class EmitAuthExpired(val message: String, val code: Int?) : CommandAction
        data class DeleteMessages(val conversationId: String, val messageIds: List<String>) : CommandAction
        data class UpdateUserOnlineVisibility(val userId: String, val visible: Boolean) : CommandAction
    }

    /**
     * A nonzero uid turns do-not-disturb on. The event time falls back to the current clock when
     * command.time is not positive. A new relation row is inserted only when the update changed no
     * rows and disturb is being turned on, so turning it off for an unknown friend writes nothing.
     */
    private suspend fun applySingleChatDisturbCommand(command: ChatCommand) {
        val ownerId = MessageStorageRegistry.getOwner()
        if (ownerId.isBlank()) return
        val conversationId = resolveTargetConversation(command, ownerId) ?: return
        val disturbOn = command.uid.isNonZero()
        val disturbValue = if (disturbOn) 1 else 0
        val eventTime = command.time.takeIf { it > 0L } ?: System.currentTimeMillis()
        db.friendRelationDao().let { contactStore ->
            val updatedRows = contactStore.updateDisturbStatus(conversationId, disturbValue, eventTime)
            if (updatedRows == 0 && disturbOn) {
                contactStore.insertRelation(
                    ContactRelation(
                        friendId = conversationId,
                        disturbStatus = disturbValue,
                        status = LDFriendStatus.Unknown.rawValue,
                        localUpdatedAt = eventTime
                    )
                )
            }
        }
        // Refreshes the conversation read model for this one conversation, so the disturb state
        // just written is reflected there.
        LDConversationReadModelUpdater(db).refreshDisturbStates(
            userId = 0,
            conversationIds = listOf(conversationId),
            source = LDInternalDomainEventSource.WEBSOCKET_COMMAND
        )
    }

    /**
     * Trims the target id, and returns null for a blank target or one equal to the owner, so a
     * command never acts on the owner's own id.
     */
    private fun resolveTargetConversation(command: ChatCommand, ownerId: String): String? {
        val targetId = command.targetId.trim().ifBlank { null } ?: return null
        if (targetId == ownerId) return null
        return targetId
    }

    /**
     * Skips blank elements, trims the rest, and removes duplicates while keeping the first
     * occurrence's position.
     */
    private fun parseIdArray(array: JSONArray): List<String> {
        val values = buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index)
                if (value.isNotBlank()) {
                    add(value)
                }
            }
        }
        return values
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Accepts three formats: a JSON object with messageIds, messageId or id; a JSON array; or
     * comma-separated text. For example, "a, b,,a" gives [a, b]. JSON that fails to parse returns
     * an empty list rather than throwing.
     */
    private fun parseMessageIds(raw: String): List<String> {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return emptyList()
        return when {
            trimmed.startsWith("{") -> {
                val jsonObject = runCatching { JSONObject(trimmed) }.getOrNull() ?: return emptyList()
                buildList {
                    // The array ids come first, then messageId, then id. The distinct call that
                    // follows removes any repeats among them.
                    jsonObject.optJSONArray("messageIds")?.let { addAll(parseIdArray(it)) }
                    val messageId = jsonObject.optString("messageId")
                    if (messageId.isNotBlank()) add(messageId)
                    val id = jsonObject.optString("id")
                    if (id.isNotBlank()) add(id)
                }.map { it.trim() }.filter { it.isNotBlank() }.distinct()
            }
            trimmed.startsWith("[") -> runCatching { JSONArray(trimmed) }.getOrNull()?.let(::parseIdArray) ?: emptyList()
            else -> trimmed.split(",").map { it.trim() }.filter { it.isNotBlank() }.distinct()
        }
    }

    /**
     * Used for live commands. It commits directly and clears any pending page state that
     * upsertHistoryScopeCheckpoint left in the same row.
     */
    private suspend fun upsertScopeCheckpoint(
        domain: String,
        scopeKey: String,
        maxSyncSeq: Long?,
        maxSyncTime: Long?
    ) {
        if (maxSyncSeq == null && maxSyncTime == null) {
            return
        }
        val now = System.currentTimeMillis()
        val current = checkpointStore.find(domain, scopeKey)
            ?: CheckpointEntity(
                scopeType = domain,
                scopeId = scopeKey,
                createdAt = now,
                updatedAt = now
            )
        checkpointStore.upsert(
            current.copy(
                lastServerSeq = maxOf(current.lastServerSeq, maxSyncSeq ?: 0L),
                lastServerTime = maxOf(current.lastServerTime, maxSyncTime ?: 0L),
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
}
