package com.talrorel.core.impl.storage.conversation

import androidx.room.withTransaction
import app.friend.data.entity.MessageEntity
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import com.talrorel.core.impl.storage.user.LDSettingsManagerImpl
import imsdk.client.core.impl.store.db.room.entity.ConversationEntity
import storage.prefs.model.ConversationEntry
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.map
import sdk.mapping.contact.toFriendProfile

/**
 * The conversation list rows (ld_conversation) of one user: summaries follow the newest message,
 * unread counts grow with incoming messages, and hidden flags follow friend deletes and blocks.
 * A single chat's id is the peer's user id; senderId holds the owner, receiverId the peer.
 */
class LDConversationRepository(private val database: LDMessageDatabase) {
    val conversationDao = database.conversationDao()

    /**
     * Creates the conversation of [message] when missing, points its summary at the message when
     * it is not older than the current last one, adds [unreadIncrement] and shows it again.
     */
    suspend fun upsertFromMessage(message: MessageEntity, unreadIncrement: Int) {
        val now = System.currentTimeMillis()
        val outgoing = message.direction == 0
        val self = if (outgoing) message.senderId else message.receiverId
        val peer = if (outgoing) message.receiverId else message.senderId
        database.withTransaction {
            val current = conversationDao.findById(message.conversationId) ?: ConversationEntity(
                message.conversationId, 0, message.conversationId, peer, self, peer, null, 0L, 0L, 0,
                0L, 0L, 0L, 0L, 0L, 0L, null, 0L, false, false, 0, 1, 0L, 0L, now, now
            )
            val newest = !message.isDeleted && message.orderKey >= current.lastOrderKey
            conversationDao.upsert(
                current.copy(
                    lastMessageClientMsgId = if (newest) message.clientMsgId else current.lastMessageClientMsgId,
                    latestSeq = maxOf(current.latestSeq, message.seq ?: 0L),
                    lastOrderKey = if (newest) message.orderKey else current.lastOrderKey,
                    unreadCount = current.unreadCount + unreadIncrement.coerceAtLeast(0),
                    hiddenByUser = false,
                    updatedAt = now
                )
            )
        }
    }

    /** Applies one conversation's entries of an incoming batch; only messages new to the store add unread. */
    suspend fun upsertConversationOnIncomingBatch(
        entries: List<ConversationEntry>,
        unreadIncrement: Int,
        newIncomingMessageIds: Set<String>
    ) {
        for (entry in entries) {
            upsertFromMessage(entry.message, if (entry.message.clientMsgId in newIncomingMessageIds) unreadIncrement else 0)
        }
    }

    /** Sums the unread of the listed conversations into the 'main' unread stat and returns it. */
    suspend fun refreshTotalUnreadCount(): Int {
        val total = conversationDao.sumUnread(LDSettingsManagerImpl.isIncludeArchived())
        database.conversationUnreadStatDao().upsertTotal("main", total, System.currentTimeMillis())
        return total
    }

    suspend fun getConversation(conversationId: String): ConversationEntity? = conversationDao.findById(conversationId.trim())

    /** The unread total the conversation list shows (archived ones only when the setting includes them). */
    suspend fun getTotalUnreadCount(): Int = conversationDao.sumUnread(LDSettingsManagerImpl.isIncludeArchived())

    /** Removes the conversation's messages and empties its summary and unread count; the row stays. */
    suspend fun clearHistory(conversationId: String) {
        val id = conversationId.trim()
        database.withTransaction {
            database.messageDao().deleteByConversation(id)
            val current = conversationDao.findById(id) ?: return@withTransaction
            conversationDao.upsert(
                current.copy(lastMessageClientMsgId = null, unreadCount = 0, updatedAt = System.currentTimeMillis())
            )
        }
    }

    /** A deleted conversation is hidden by the user until a new message shows it again. */
    suspend fun updateDeletedState(conversationId: String, isDeleted: Boolean, updatedAtMillis: Long) {
        update(conversationId) { it.copy(hiddenByUser = isDeleted, updatedAt = updatedAtMillis) }
    }

    /** Hides (or shows) the conversation with a friend the user blocked (or unblocked). */
    suspend fun updateBlockHiddenState(friendId: String, blocked: Boolean, updatedAt: Long) {
        update(friendId) { it.copy(hiddenByBlock = blocked, updatedAt = updatedAt) }
    }

    /** Hides (or shows) the conversation with a deleted friend. */
    suspend fun updateDeleteHiddenState(friendId: String, hidden: Boolean, updatedAt: Long) {
        update(friendId) { it.copy(hiddenByUser = hidden, updatedAt = updatedAt) }
    }

    suspend fun updateUserHiddenState(userId: String, hidden: Boolean, localUpdatedAt: Long) {
        update(userId) { it.copy(hiddenByUser = hidden, updatedAt = localUpdatedAt) }
    }

    private suspend fun update(conversationId: String, change: (ConversationEntity) -> ConversationEntity) {
        database.withTransaction {
            val current = conversationDao.findById(conversationId.trim()) ?: return@withTransaction
            conversationDao.upsert(change(current))
        }
    }

    /** The shown conversations (not hidden by the user or a block), pinned first, newest first, each with its peer's stored profile. */
    suspend fun getConversationModels(): List<shared.sdk.core.api.model.ConversationModel> {
        val ids = database.openHelper.readableDatabase.query(
            "SELECT conversationId FROM ld_conversation WHERE hiddenByUser = 0 AND hiddenByBlock = 0 ORDER BY pinnedAt DESC, lastOrderKey DESC"
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        val rows = ids.mapNotNull { conversationDao.findById(it) }
        val profiles = database.userProfileDao().getByIds(rows.map { it.peerUserId ?: it.targetId }).associateBy { it.userId }
        return rows.map { it.toModel(profiles[it.peerUserId ?: it.targetId]) }
    }

    suspend fun getConversationModel(conversationId: String): shared.sdk.core.api.model.ConversationModel? {
        val row = getConversation(conversationId) ?: return null
        return row.toModel(database.userProfileDao().getById(row.peerUserId ?: row.targetId))
    }

    /** Re-reads on every change of ld_conversation or ld_user_profile. */
    fun observeConversationModels() = tableChanges().map { getConversationModels() }

    fun observeConversationModel(conversationId: String) = tableChanges().map { getConversationModel(conversationId) }

    private fun tableChanges() = kotlinx.coroutines.flow.callbackFlow {
        val observer = object : androidx.room.InvalidationTracker.Observer(arrayOf("ld_conversation", "ld_user_profile")) {
            override fun onInvalidated(tables: Set<String>) { trySend(Unit) }
        }
        database.invalidationTracker.addObserver(observer)
        trySend(Unit)
        awaitClose { database.invalidationTracker.removeObserver(observer) }
    }.conflate()

    private fun ConversationEntity.toModel(profile: sdk.im.client.core.storage.db.contact.entity.ContactProfile?) =
        shared.sdk.core.api.model.ConversationModel(
            conversationId, scene, peerUserId ?: targetId, unreadCount, lastMessageClientMsgId, lastOrderKey, pinnedAt, archivedAt, updatedAt,
            userProfile = profile?.let { it.toFriendProfile() },
        )
}
