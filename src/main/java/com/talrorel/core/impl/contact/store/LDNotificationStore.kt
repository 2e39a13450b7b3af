package com.talrorel.core.impl.contact.store

import app.core.sdk.impl.storage.message.db.entity.FriendMessageRecord
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationBatch
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationBody
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase

/**
 * Keeps pushed friend notifications (apply / accept / reject / remove) in ld_notification, one row per
 * server request id; a later push for the same request updates its row.
 */
internal class LDNotificationStore(database: LDMessageDatabase) {
    private val notificationDao = database.notificationDao()

    suspend fun consumeRealtimeNotification(notification: NotificationBody) {
        save(notification)
    }

    suspend fun consumeHistory(batch: NotificationBatch) {
        batch.notificationsList.forEach { save(it) }
    }

    /**
     * A notification that belongs to no request (a friend removal) is keyed by its seq; one with neither, or
     * without a user, cannot be keyed and is dropped.
     */
    private suspend fun save(notification: NotificationBody) {
        val requestId = notification.requestId.takeIf { it > 0L }?.toString()
            ?: notification.seq.takeIf { it > 0L }?.let { "seq:$it" } ?: return
        val userId = notification.userId.trim().takeIf { it.isNotEmpty() } ?: return
        val now = System.currentTimeMillis()
        val existing = notificationDao.findByKey(requestId)
        val serverTime = notification.createdAt.takeIf { it > 0L }
        notificationDao.upsert(
            FriendMessageRecord(
                localId = existing?.localId ?: 0L,
                requestId = requestId,
                seq = notification.seq.takeIf { it > 0L },
                notificationType = notification.notificationTypeValue,
                sceneCode = existing?.sceneCode,
                userId = userId,
                userName = notification.userName.takeIf { it.isNotBlank() },
                operatorId = notification.operatorId.trim(),
                operatorName = notification.operatorName.takeIf { it.isNotBlank() },
                sharerId = existing?.sharerId,
                sharerName = existing?.sharerName,
                parentRequestId = existing?.parentRequestId,
                status = notification.status,
                localActionState = existing?.localActionState ?: 0,
                localActionAt = existing?.localActionAt,
                serverCreatedAt = existing?.serverCreatedAt ?: serverTime,
                serverUpdatedAt = serverTime,
                localCreatedAt = existing?.localCreatedAt ?: now,
                localUpdatedAt = now,
            )
        )
    }
}
