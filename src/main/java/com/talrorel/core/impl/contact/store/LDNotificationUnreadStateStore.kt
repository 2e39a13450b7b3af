package com.talrorel.core.impl.contact.store

import app.notification.FriendNotificationTypes
import com.talrorel.core.common.contact.model.LDNotificationScope
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import com.talrorel.core.impl.storage.message.db.entity.LDNotificationUnreadStateEntity

/** The key a notification scope's read state is stored under in ld_notification_unread_state. */
val LDNotificationScope.localKey: String get() = name.lowercase()

/** The scope's unread count (callers read it as `count`). */
val LDNotificationUnreadStateEntity.count: Int get() = unreadCount

/**
 * Read state of the local notification scopes: readSeq is the highest local notification id the user has seen,
 * maxSeq the highest stored one, unreadCount the scope's notifications above readSeq.
 */
internal class LDNotificationUnreadStateStore(private val database: LDMessageDatabase) {
    val unreadStateDao = database.notificationUnreadStateDao()

    /** Recounts [scope]; with [localMaxId] the scope is read up to that id at [firstReadTime]. */
    suspend fun syncScope(scope: LDNotificationScope, localMaxId: Long?, firstReadTime: Long?) {
        val now = System.currentTimeMillis()
        val old = unreadStateDao.findByScopeKey(scope.localKey)
        val readSeq = maxOf(localMaxId ?: 0L, old?.readSeq ?: 0L)
        val ids = database.notificationDao().getNotifications(typesOf(scope)).map { it.localId }
        unreadStateDao.upsert(
            LDNotificationUnreadStateEntity(
                scope = scope.localKey,
                readSeq = readSeq,
                maxSeq = ids.maxOrNull() ?: 0L,
                unreadCount = ids.count { it > readSeq },
                lastReadAt = if (localMaxId != null) firstReadTime ?: now else old?.lastReadAt ?: 0L,
                createdAt = old?.createdAt ?: now,
                updatedAt = now
            )
        )
    }

    suspend fun markScopeReadUpToCurrentMax(scope: LDNotificationScope, now: Long) =
        syncScope(scope, database.notificationDao().maxLocalId(typesOf(scope)), now)

    private fun typesOf(scope: LDNotificationScope): List<Int> =
        if (scope == LDNotificationScope.All) emptyList() else FriendNotificationTypes.friendNotificationTypes
}
