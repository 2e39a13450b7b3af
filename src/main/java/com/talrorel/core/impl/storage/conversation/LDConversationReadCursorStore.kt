package com.talrorel.core.impl.storage.conversation

import androidx.room.withTransaction
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase

/**
 * The local read cursor of a conversation (localReadSeq / localReadTime) and the unread count it
 * implies: messages from others with a seq above the cursor. The conversation's senderId is the
 * owner's id.
 */
class LDConversationReadCursorStore(private val db: LDMessageDatabase) {
    data class LocalReadWrite(val unreadCount: Int, val updatedRows: Int)

    /** Recounts the unread messages after the stored cursor; a missing conversation is left alone. */
    suspend fun refreshLocalUnread(conversationId: String, updatedAt: Long, includeArchived: Boolean) {
        db.withTransaction {
            val conversation = db.conversationDao().findById(conversationId) ?: return@withTransaction
            val unread = db.messageDao().countNewer(conversationId, conversation.senderId, conversation.localReadSeq, includeArchived)
            db.conversationDao().upsert(conversation.copy(unreadCount = unread.coerceAtLeast(0), updatedAt = updatedAt))
        }
    }

    /**
     * Moves the cursor to [seq] (never backwards) and recounts unread. Without [forceRecount] a seq
     * that is not ahead writes nothing. Null when the conversation is not stored.
     */
    suspend fun advanceLocalReadSeq(
        conversationId: String,
        seq: Long,
        serverTime: Long,
        includeArchived: Boolean,
        forceRecount: Boolean
    ): LocalReadWrite? = db.withTransaction {
        val conversation = db.conversationDao().findById(conversationId) ?: return@withTransaction null
        if (!forceRecount && seq <= conversation.localReadSeq) {
            return@withTransaction LocalReadWrite(conversation.unreadCount, 0)
        }
        val readSeq = maxOf(conversation.localReadSeq, seq)
        val unread = db.messageDao().countNewer(conversationId, conversation.senderId, readSeq, includeArchived).coerceAtLeast(0)
        db.conversationDao().upsert(
            conversation.copy(
                localReadSeq = readSeq,
                localReadTime = maxOf(conversation.localReadTime, serverTime),
                unreadCount = unread,
                updatedAt = System.currentTimeMillis()
            )
        )
        LocalReadWrite(unread, 1)
    }
}
