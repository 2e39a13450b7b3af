package app.friend.data.dao

import com.talrorel.core.impl.storage.message.db.entity.LDNotificationUnreadStateEntity

/** Room DAO over ld_notification_unread_state; NotificationUnreadStateDao_Impl implements it. */
interface NotificationUnreadStateDao {
    suspend fun findByScopeKey(scope: String): LDNotificationUnreadStateEntity?
    suspend fun upsert(state: LDNotificationUnreadStateEntity)
}
