package app.friend.data.dao

import app.core.sdk.impl.storage.message.db.entity.FriendMessageRecord

/** Room DAO over ld_notification; NotificationDaoImpl implements it. */
interface NotificationDao {
    suspend fun findByKey(requestId: String): FriendMessageRecord?
    suspend fun upsert(record: FriendMessageRecord): Long
    /** The newest friend application (type 1) from or to [friendId]. */
    suspend fun getFriendRequest(friendId: String): FriendMessageRecord?
    /** Notifications of these types (all when empty), newest first. */
    suspend fun getNotifications(types: List<Int>): List<FriendMessageRecord>
    /** The highest local id among these types (all when empty), 0 without rows: the scope's local max for its read state. */
    suspend fun maxLocalId(types: List<Int>): Long
    /** Stores the reject answering [friendId]'s application; the type goes to notificationType and, as a number, to status. */
    suspend fun insertRejectNotification(
        friendId: String, type: Int, status: Long, userId: String, userName: String?, operatorId: String, operatorName: String?, timestamp: Long
    ): Long
    /** Turns the applications from or to [requestId] (a friend id) into the accepted notification. */
    suspend fun updateRequestAccepted(
        requestId: String, acceptedTypeValue: Int, acceptedUpdatedAt: Long, requesterId: String, requesterEmail: String?,
        targetId: String, targetEmail: String?, localUpdatedAt: Long
    ): Int
}
