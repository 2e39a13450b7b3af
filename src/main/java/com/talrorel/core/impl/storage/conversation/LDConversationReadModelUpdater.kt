package com.talrorel.core.impl.storage.conversation

import androidx.room.withTransaction
import com.talrorel.core.impl.event.LDInternalDomainEventSource
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase

/**
 * Keeps the conversation list's cached flags in step with their sources: archivedAt with the
 * archive setting, totalUnreadSuppressedReason (1 = muted) with the friend's do-not-disturb flag.
 */
class LDConversationReadModelUpdater(private val db: LDMessageDatabase) {
    /** Archives (archivedAt = now) or unarchives (0) the stored conversations among [conversationIds]. */
    suspend fun updateArchiveCachedBulk(
        userId: Int,
        conversationIds: Collection<String>,
        isArchived: Boolean,
        source: LDInternalDomainEventSource
    ): Int = db.withTransaction {
        val now = System.currentTimeMillis()
        var changed = 0
        for (id in conversationIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()) {
            val conversation = db.conversationDao().findById(id) ?: continue
            if ((conversation.archivedAt > 0L) == isArchived) continue
            db.conversationDao().upsert(conversation.copy(archivedAt = if (isArchived) now else 0L, updatedAt = now))
            changed++
        }
        changed
    }

    /** Copies each friend's disturb flag onto the conversation with that friend. */
    suspend fun refreshDisturbStates(
        userId: Int,
        conversationIds: Collection<String>,
        source: LDInternalDomainEventSource
    ): Int = db.withTransaction {
        val now = System.currentTimeMillis()
        val ids = conversationIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val muted = db.friendRelationDao().getRelations(ids).filter { it.disturbStatus != 0 }.map { it.friendId }.toSet()
        var changed = 0
        for (id in ids) {
            val conversation = db.conversationDao().findById(id) ?: continue
            val reason = if (conversation.peerUserId ?: id in muted) 1 else 0
            if (conversation.totalUnreadSuppressedReason == reason) continue
            db.conversationDao().upsert(conversation.copy(totalUnreadSuppressedReason = reason, updatedAt = now))
            changed++
        }
        changed
    }

    /** Re-derives the disturb flag of every stored conversation. */
    suspend fun syncAllReadModels(): Int {
        val ids = db.openHelper.readableDatabase.query("SELECT conversationId FROM ld_conversation").use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }
        return refreshDisturbStates(0, ids, LDInternalDomainEventSource.LOCAL_API)
    }

    /** The ids that are not blank (friend sync's final pass over the synced ids). */
    fun filterBlankIds(ids: Collection<String>): List<String> = ids.filter { it.isNotBlank() }

    /** A changed user profile: the stored conversations with these users are announced as changed, so lists re-read the peer. */
    suspend fun syncEmptySender(message: List<String>) {
        for (id in message) {
            val conversation = db.conversationDao().findById(id) ?: continue
            com.talrorel.core.impl.conversation.LDConversationEventCenter.notifyConversationChanged(conversation.conversationId, com.talrorel.core.common.conversation.LDConversationChangeReason.LAST_MESSAGE)
        }
    }
}
