package com.talrorel.core.impl.storage.message.db.database

import androidx.room.RoomDatabase
import app.friend.data.dao.ContactStore
import app.friend.data.dao.ConversationDao
import app.friend.data.dao.ConversationUnreadStatDao
import app.friend.data.dao.MessageDao
import app.friend.data.dao.NotificationDao
import app.friend.data.dao.NotificationUnreadStateDao
import app.friend.data.dao.SyncCheckpointDao
import app.friend.data.dao.UserProfileDao

/** The per-user message database (schema 55); Room builds LDMessageDatabase_Impl by name. */
abstract class LDMessageDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao
    abstract fun syncCheckpointDao(): SyncCheckpointDao
    abstract fun conversationUnreadStatDao(): ConversationUnreadStatDao
    abstract fun messageDao(): MessageDao
    abstract fun notificationDao(): NotificationDao
    abstract fun notificationUnreadStateDao(): NotificationUnreadStateDao
    abstract fun userProfileDao(): UserProfileDao
    abstract fun friendRelationDao(): ContactStore
}
