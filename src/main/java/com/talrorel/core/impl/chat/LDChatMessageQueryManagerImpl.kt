/*
 * Reads chat messages for the signed-in user from per-user local storage and turns them into
 * pages, anchored windows, search results and a live stream. Each read first resolves the current
 * user id, reporting an SDK error and returning null, an empty result or false when none is ready.
 * It then fetches entities through the conversation context's message source and converts them
 * with that context's owner id and read times. Paging prefers a sequence number when the cursor or
 * anchor carries one and otherwise falls back to timestamp plus message id. Single-message and
 * search lookups also ask the profile manager to sync any sender profiles not yet held.
 */
package com.talrorel.core.impl.chat

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.impl.contact.LDUserProfileManagerImpl
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import app.common.chat.currentUserIdOrNull
import app.common.chat.resolveConversationContext
import app.common.chat.toChatMessage
import app.common.chat.toChatMessages
import app.common.chat.toMessageAnchor
import app.common.chat.toMessagePage
import app.common.chat.toObservedMessages
import app.common.chat.toPageCursor
import app.sdk.im.api.chat.page.ChatMessagePage
import app.sdk.im.api.chat.page.MessageAnchor
import app.sdk.im.api.chat.page.MessageSearchResult
import app.sdk.im.api.chat.page.MessageWindow
import app.sdk.im.api.chat.page.PageCursor
import app.chat.api.ChatMessageQueryService
import app.sdk.im.api.chat.target.MessageTarget
import app.chat.message.ChatMessage
import app.store.state.MessageStorageRegistry
import com.talrorel.core.impl.storage.chat.observeMessagesWithState
import app.sdk.im.internal.util.report.reportSdkError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal class LDChatMessageQueryManagerImpl() : ChatMessageQueryService {
    companion object {
        /**
         * Upper bound for every page and fetch: normalizeLimit clamps to it and windowFetchLimit
         * caps at it.
         */
        private const val MAX_LIMIT: Int = 200
    }

    override suspend fun loadPage(target: MessageTarget, limit: Int): ChatMessagePage =
        loadLatestPage(target.conversationId, limit)

    override fun observeMessages(target: MessageTarget): Flow<List<ChatMessage>> =
        observeMessages(target.conversationId)

    /**
     * The argument is looked up as a message id. The stored message's own conversation id then
     * picks the context used for conversion. Returns null when no user is ready or no stored
     * entity matches.
     */
    override suspend fun findLocalMessage(conversationId: String): ChatMessage? {
        val userId = getCurrentUserId("findLocalMessage") ?: return null
        val storageManagerBundle = MessageStorageRegistry.getOrCreateBundle(
            owner = userId,
        )
        val entity = storageManagerBundle.chatRepository.findMessageById(
            messageId = conversationId,
        ) ?: return null
        val targetConversationId = entity.conversationId
        val context = resolveConversationContext(userId, targetConversationId)
        val message = entity.toChatMessage(context.ownerId, context.readTime, context.peerReadTime)
        val messages = listOf(message)
        if (userId.isNotBlank() && messages.isNotEmpty()) {
            // Sender ids are trimmed, blank ones skipped and duplicates collapsed by the linked
            // set, so the sync receives each sender once, in message order.
            val profileIds = linkedSetOf<String>()
            for (item in messages) {
                val senderId = item.senderId.trim()
                if (senderId.isBlank()) continue
                profileIds.add(senderId)
            }
            if (profileIds.isNotEmpty()) {
                LDUserProfileManagerImpl.syncUserProfilesIfMissing(profileIds)
            }
        }
        return message
    }

    override suspend fun findLocalMessages(messageIds: List<String>): List<ChatMessage> {
        // For example [" a", "a", "", "b"] becomes ["a", "b"]. Ids that resolve to nothing are
        // dropped, so the result can be shorter than the input but keeps its order.
        val ids = messageIds.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (ids.isEmpty()) return emptyList()
        return buildList(ids.size) {
            for (id in ids) {
                // Each lookup resolves the user and syncs sender profiles on its own.
                val message = findLocalMessage(id)
                if (message != null) add(message)
            }
        }
    }

    override suspend fun loadLatestPage(conversationId: String, limit: Int): ChatMessagePage {
        // A timestamp of Long.MAX_VALUE with no client id puts the boundary after every stored
        // message, so the before-loader is asked for the newest ones.
        val messages = loadMoreBefore(
            conversationId = conversationId,
            timestamp = Long.MAX_VALUE,
            clientMsgId = null,
            limit = normalizeLimit(limit),
            missingUserMessage = "loadLatestPage",
        )
        return messages.toMessagePage(normalizeLimit(limit))
    }

    override suspend fun loadPageBefore(target: MessageTarget, cursor: PageCursor, limit: Int): ChatMessagePage {
        val pageLimit = normalizeLimit(limit)
        val conversationId = target.conversationId
        // The Elvis fallback runs only when cursor.seq is null. The seq loader returns a non-null
        // list, so an empty seq result stays empty rather than retrying by timestamp.
        val messages = cursor.seq?.let { seq ->
            loadMoreBeforeBySeq(conversationId, seq, pageLimit, "loadPageBeforeBySeq")
        } ?: loadMoreBefore(conversationId, cursor.timestamp, cursor.messageId, pageLimit, "loadPageBefore")
        return messages.toMessagePage(pageLimit)
    }

    override suspend fun loadPageAfter(target: MessageTarget, anchor: MessageAnchor, limit: Int): ChatMessagePage {
        val pageLimit = normalizeLimit(limit)
        val conversationId = target.conversationId
        val messages = anchor.seq?.let { seq ->
            loadMoreAfterBySeq(conversationId, seq, pageLimit, "loadPageAfterBySeq")
        } ?: loadMoreAfter(conversationId, anchor.timestamp, anchor.messageId, pageLimit, "loadPageAfter")
        val last = messages.lastOrNull()
        // The next cursor comes from the last message returned, and hasMore is inferred from a
        // full page. For example, limit 20 with exactly 20 newer messages reports true, and the
        // following call returns an empty page.
        return ChatMessagePage(messages, last?.toPageCursor(), messages.size >= pageLimit)
    }

    override suspend fun loadWindow(messageId: String, beforeCount: Int, afterCount: Int): MessageWindow {
        // The anchor lookup goes through findLocalMessage, so it also triggers sender profile
        // sync. An unknown id yields an empty window with no anchors and both hasMore flags false.
        val anchor = findLocalMessage(messageId)
            ?: return MessageWindow(emptyList(), null, false, null, false)
        // Counts are clamped to 0..MAX_LIMIT - 1, so the extra fetched message stays within the
        // loaders' bound. A count of 0 passes a fetch limit of 0, which the
        // loaders raise to 1, so hasMore still reports whether any message lies on that side.
        val before = beforeCount.coerceIn(0, MAX_LIMIT - 1)
        val after = afterCount.coerceIn(0, MAX_LIMIT - 1)
        // The id sent to the timestamp loaders is the server id when it is non-blank, otherwise
        // the client id.
        val anchorId = anchor.serverMsgId?.takeIf { it.isNotBlank() } ?: anchor.clientMsgId
        val older = anchor.seq?.let { seq ->
            loadMoreBeforeBySeq(anchor.conversationId, seq, windowFetchLimit(before), "loadWindowBeforeBySeq")
        } ?: loadMoreBefore(anchor.conversationId, anchor.orderKey, anchorId, windowFetchLimit(before), "loadWindowBefore")
        val newer = anchor.seq?.let { seq ->
            loadMoreAfterBySeq(anchor.conversationId, seq, windowFetchLimit(after), "loadWindowAfterBySeq")
        } ?: loadMoreAfter(anchor.conversationId, anchor.orderKey, anchorId, windowFetchLimit(after), "loadWindowAfter")
        // For example, before 10 gives a fetch limit of 11. If 11 messages come back,
        // hasMoreBefore is true and takeLast(10) drops the first one.
        val hasMoreBefore = older.size > before
        val hasMoreAfter = newer.size > after
        // The anchor sits between the two trimmed sides. If a loader also returned the anchor,
        // distinctBy below keeps only the first copy.
        val merged = older.takeLast(before) + anchor + newer.take(after)
        // Server id when present, otherwise client id, identifies a message
        val messages = merged.distinctBy { it.serverMsgId?.takeIf { id -> id.isNotBlank() } ?: it.clientMsgId }
        // Both anchors come from the merged list, so with before and after both 0 they point at
        // the anchor message itself.
        return MessageWindow(
            messages,
            messages.firstOrNull()?.toMessageAnchor(),
            hasMoreBefore,
            messages.lastOrNull()?.toMessageAnchor(),
            hasMoreAfter,
        )
    }

    /**
     * Returns true only when the quoted id resolves to a non-deleted message in the same
     * conversation. Otherwise it marks the quote source unavailable in conversationId and returns
     * false. With no user ready it returns false without marking anything.
     */
    suspend fun resolveQuotedMessage(conversationId: String, quotedMessageId: String): Boolean {
        val messageId = quotedMessageId.trim()
        val userId = getCurrentUserId("resolveQuotedMessage") ?: return false
        val repository = MessageStorageRegistry.getOrCreateBundle(userId).chatRepository
        val entity = repository.findMessageById(messageId)
        if (entity == null) {
            // Only the requested id is known here, so only it is marked.
            repository.markQuoteSourceUnavailable(conversationId, listOf(messageId))
            return false
        }
        // Marks every id the message may be quoted by: the requested id plus its non-blank client
        // and server ids, deduplicated.
        val relatedIds = listOfNotNull(
            messageId,
            entity.clientMsgId.takeIf { it.isNotBlank() },
            entity.serverMsgId?.takeIf { it.isNotBlank() },
        ).distinct()
        // conversationId is compared as given. Only the quoted id was trimmed.
        if (entity.conversationId != conversationId) {
            repository.markQuoteSourceUnavailable(conversationId, relatedIds)
            return false
        }
        if (!entity.isDeleted) return true
        repository.markQuoteSourceUnavailable(conversationId, relatedIds)
        return false
    }

    /**
     * Returns one result per conversation with a text hit, holding the hit's match count and its
     * latest matching message. Conversations where that lookup finds nothing are left out. The
     * keyword is trimmed, but a blank query is still passed to the repository.
     */
    override suspend fun searchLocalTextMessages(keyword: String): List<MessageSearchResult> {
        val query = keyword.trim()
        val userId = getCurrentUserId("searchLocalTextMessages") ?: return emptyList()
        val repository = MessageStorageRegistry.getOrCreateBundle(userId).chatRepository
        val hits = repository.searchTextConversations(query)
        if (hits.isEmpty()) return emptyList()
        val results = hits.mapNotNull { hit ->
            val entity = repository.findLatestTextMessageMatch(hit.conversationId, query) ?: return@mapNotNull null
            val context = resolveConversationContext(userId, hit.conversationId)
            val message = entity.toChatMessage(context.ownerId, context.readTime, context.peerReadTime)
            MessageSearchResult(hit.conversationId, hit.matchCount, message)
        }
        if (results.isNotEmpty()) {
            val messages = results.map { it.message }
            // Same sender sync as findLocalMessage, done once across all results.
            if (userId.isNotBlank() && messages.isNotEmpty()) {
                val profileIds = linkedSetOf<String>()
                for (item in messages) {
                    val senderId = item.senderId.trim()
                    if (senderId.isBlank()) continue
                    profileIds.add(senderId)
                }
                if (profileIds.isNotEmpty()) {
                    LDUserProfileManagerImpl.syncUserProfilesIfMissing(profileIds)
                }
            }
        }
        return results
    }

    /**
     * These four loaders back the paging and window methods. missingUserMessage is the action name
     * reported when no user is ready. The limit is clamped again here, so a 0 from
     * windowFetchLimit becomes 1.
     */
    suspend fun loadMoreAfter(
        conversationId: String,
        timestamp: Long,
        clientMsgId: String?,
        limit: Int,
        missingUserMessage: String,
    ): List<ChatMessage> {
        val userId = getCurrentUserId(missingUserMessage) ?: return emptyList()
        val context = resolveConversationContext(userId, conversationId)
        val entities = context.messageSource.loadAfter(conversationId, timestamp, clientMsgId, normalizeLimit(limit))
        return entities.toChatMessages(context.ownerId, context.readTime, context.peerReadTime)
    }

    /**
     * Same flow as loadMoreAfter, but bounded by sequence number instead of timestamp and message
     * id.
     */
    suspend fun loadMoreAfterBySeq(
        conversationId: String,
        seq: Long,
        limit: Int,
        missingUserMessage: String,
    ): List<ChatMessage> {
        val userId = getCurrentUserId(missingUserMessage) ?: return emptyList()
        val context = resolveConversationContext(userId, conversationId)
        val entities = context.messageSource.loadAfterBySeq(conversationId, seq, normalizeLimit(limit))
        return entities.toChatMessages(context.ownerId, context.readTime, context.peerReadTime)
    }

    /**
     * Mirror of loadMoreAfter that asks the message source for messages before the timestamp and
     * id boundary.
     */
    suspend fun loadMoreBefore(
        conversationId: String,
        timestamp: Long,
        clientMsgId: String?,
        limit: Int,
        missingUserMessage: String,
    ): List<ChatMessage> {
        val userId = getCurrentUserId(missingUserMessage) ?: return emptyList()
        val context = resolveConversationContext(userId, conversationId)
        val entities = context.messageSource.loadBefore(conversationId, timestamp, clientMsgId, normalizeLimit(limit))
        return entities.toChatMessages(context.ownerId, context.readTime, context.peerReadTime)
    }

    /**
     * Mirror of loadMoreAfterBySeq that asks the message source for messages before the sequence
     * number.
     */
    suspend fun loadMoreBeforeBySeq(
        conversationId: String,
        seq: Long,
        limit: Int,
        missingUserMessage: String,
    ): List<ChatMessage> {
        val userId = getCurrentUserId(missingUserMessage) ?: return emptyList()
        val context = resolveConversationContext(userId, conversationId)
        val entities = context.messageSource.loadBeforeBySeq(conversationId, seq, normalizeLimit(limit))
        return entities.toChatMessages(context.ownerId, context.readTime, context.peerReadTime)
    }

    /**
     * For example, 0 and negative values become 1, and 500 becomes 200.
     */
    fun normalizeLimit(limit: Int): Int = limit.coerceIn(1, MAX_LIMIT)

    /**
     * flatMapLatest switches to a new repository stream each time the ready user id changes,
     * cancelling the previous user's stream. A null id emits a single empty list.
     */
    override fun observeMessages(conversationId: String): Flow<List<ChatMessage>> =
        LDSdkSessionCoordinator.observeReadyUserId().flatMapLatest { userId ->
            if (userId == null) {
                flowOf(emptyList())
            } else {
                MessageStorageRegistry.getOrCreateBundle(userId).chatRepository
                    .observeMessagesWithState(conversationId)
                    .map { it.toObservedMessages(userId) }
            }
        }

    /**
     * Reports SDK_USER_SCOPE_NOT_READY under the fixed manager name and the caller's action name,
     * then returns null rather than throwing.
     */
    fun getCurrentUserId(actionName: String): String? {
        val managerName = "ConversationQueryManager"
        val userId = currentUserIdOrNull()
        if (userId == null) {
            reportSdkError(LDSdkError.SDK_USER_SCOPE_NOT_READY, managerName, actionName, null)
        }
        return userId
    }

    // Fetches one message more than requested so the caller can tell whether more exist
    fun windowFetchLimit(count: Int): Int {
        // Zero and negative counts return 0, which the loaders lift to 1.
        if (count <= 0) return 0
        // For example, 10 gives 11 and 199 gives 200. Any higher count is capped at 200, where the
        // extra message no longer fits.
        return minOf(count + 1, MAX_LIMIT)
    }
}
