/*
 * Conversation rows are fetched by id, replaced whole, summed for unread and updated one field at
 * a time; the two receipt updates return 0 when the stored seq is already at or past the new one.
 */
package app.friend.data.dao

import imsdk.client.core.impl.store.db.room.entity.ConversationEntity

/** Room DAO over ld_conversation; ConversationDao_Impl implements it. */
interface ConversationDao {
    suspend fun findById(conversationId: String): ConversationEntity?
    suspend fun upsert(conversation: ConversationEntity)
    suspend fun sumUnread(includeArchived: Boolean): Int
    suspend fun getArchivedIds(scene: Int): List<String>
    suspend fun updateDeliveredSeq(conversationId: String, seq: Long, serverTime: Long, updatedAt: Long): Int
    suspend fun updatePinnedState(conversationId: String, pinnedAt: Long, updatedAt: Long): Int
    suspend fun updateReadSeq(conversationId: String, seq: Long, serverTime: Long, readUserId: String?, updatedAt: Long): Int
}
