package com.talrorel.core.impl.storage.message.db.entity

/** One row of ld_notification_unread_state: a notification scope's read cursor, newest seq and unread count. */
data class LDNotificationUnreadStateEntity(
    val scope: String,
    val readSeq: Long = 0L,
    val maxSeq: Long = 0L,
    val unreadCount: Int = 0,
    val lastReadAt: Long = 0L,
    val createdAt: Long,
    val updatedAt: Long
)
