package app.friend.data.dao

/** Room DAO over ld_conversation_unread_stat; ConversationUnreadStatDao_Impl implements it. */
interface ConversationUnreadStatDao {
    suspend fun upsertTotal(scope: String, totalUnread: Int, updatedAt: Long)
}
