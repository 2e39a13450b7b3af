package app.friend.data.dao

import app.core.sdk.impl.storage.message.db.entity.FriendMessageRecord

/** Room DAO over ld_notification; NotificationDaoImpl implements it. */
interface NotificationDao {
    suspend fun findByKey(requestId: String): FriendMessageRecord?
    suspend fun upsert(record: FriendMessageRecord): Long
}
