/*
 * Migrates a user's legacy friend-request rows into friend notification records in the message
 * database. Each row is turned into a record, using nicknames from the user profile table, and is
 * then upserted unless a stored record with the same requestId is at least as recent. Rows with a
 * blank or self peer id, or with an unknown status, are counted as skipped. The NOTIFICATION step
 * is marked done on both the empty and non-empty paths.
 */
package com.talrorel.core.impl.storage.message.migration

import app.core.sdk.impl.storage.message.db.entity.FriendMessageRecord
import datastore.legacy.FriendRequestRow
import app.core.sdk.impl.storage.message.legacy.NotificationParticipants
import app.log.Logger as LDLog
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationType
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase

/** 将旧库 `friend_requests` 迁移为好友通知。 */
internal suspend fun stepFriendNotification(legacy: LDLegacyMmSdkDatabase, userId: String, db: LDMessageDatabase, now: Long) {
    val rows = legacy.readFriendRequests(userId)
    if (rows.isEmpty()) {
        LDLegacyMigrationState.markStepDone(userId, LDLegacyMigrationState.Step.NOTIFICATION)
        LDLog.info("LegacyMigrator", "friend_notification: 0 (legacy table empty)")
        return
    }

    // A failed lookup or a missing profile leaves the name null, so the migration continues
    // without a nickname.
    val selfName = runCatching { db.userProfileDao().getById(userId)?.nickname }.getOrNull()
    var ok = 0
    var skipped = 0
    rows.forEach { r ->
        val peerName = runCatching { db.userProfileDao().getById(r.friendId)?.nickname }.getOrNull()
        val record = buildFriendNotificationRecord(r, userId, selfName, peerName, now)
        if (record == null) {
            skipped++
            return@forEach
        }
        val existing = record.requestId?.let { db.notificationDao().findByKey(it) }
        // A null serverUpdatedAt counts as 0, so if both values are null the stored record wins
        // and the row is skipped.
        if (existing != null && (existing.serverUpdatedAt ?: 0L) >= (record.serverUpdatedAt ?: 0L)) {
            skipped++
        } else {
            // Reusing the stored localId makes the upsert overwrite the same row, while 0 inserts
            // a new one.
            db.notificationDao().upsert(record.copy(localId = existing?.localId ?: 0L))
            ok++
        }
    }
    LDLegacyMigrationState.markStepDone(userId, LDLegacyMigrationState.Step.NOTIFICATION)
    LDLegacyDataMigrator.logStepRow("friend_notif", "scanned=${rows.size}  ok=$ok  skipped=$skipped")
}

private fun buildFriendNotificationRecord(
    row: FriendRequestRow,
    ownerUserId: String,
    ownerName: String?,
    peerName: String?,
    now: Long,
): FriendMessageRecord? {
    val peerUserId = row.friendId.trim().takeIf { it.isNotEmpty() } ?: return null
    // A request whose peer is the owner themself yields no notification.
    if (peerUserId == ownerUserId) return null
    // Status 0–3 maps to apply, accept, reject and remove; any other value returns null, and the
    // caller skips the row.
    val type = when (row.status) {
        0 -> NotificationType.FRIEND_APPLY.number
        1 -> NotificationType.FRIEND_ACCEPT.number
        2 -> NotificationType.FRIEND_REJECT.number
        3 -> NotificationType.FRIEND_REMOVE.number
        else -> null
    } ?: return null
    // When the request message is non-blank, it replaces one party's nickname in the participants
    // below.
    val remark = row.message?.trim()?.takeIf { it.isNotEmpty() }
    val isApply = type == NotificationType.FRIEND_APPLY.number
    // 申请通知的操作者为申请方，其余通知的操作者为处理方
    val participants = when {
        isApply && row.isInitiator -> NotificationParticipants(peerUserId, peerName, ownerUserId, remark ?: ownerName)
        isApply -> NotificationParticipants(ownerUserId, ownerName, peerUserId, remark ?: peerName)
        row.isInitiator -> NotificationParticipants(ownerUserId, remark ?: ownerName, peerUserId, peerName)
        else -> NotificationParticipants(peerUserId, remark ?: peerName, ownerUserId, ownerName)
    }
    // A non-positive createAt becomes null; updatedAt then falls back to createdAt, so
    // createAt=500 and updateAt=0 give updatedAt=500.
    val createdAt = row.createAt.takeIf { it > 0L }
    val updatedAt = row.updateAt?.takeIf { it > 0L } ?: createdAt
    return FriendMessageRecord(
        0L,
        "legacy_fr_" + row.id,
        null,
        type,
        null,
        participants.userId,
        participants.userName,
        participants.operatorId,
        participants.operatorName,
        null,
        null,
        null,
        row.status,
        0,
        null,
        createdAt,
        updatedAt,
        createdAt ?: now,
        now,
    )
}
