/*
 * Holds the ordered Room schema migrations for the local message database, from versions 37, 38
 * and 39 up to version 55, each as a Migration object that runs raw SQL on the
 * SupportSQLiteDatabase it is handed. Versions 37, 38 and 39 share one private helper that deletes
 * group-related rows and rebuilds four tables; from version 40 on, each step moves exactly one
 * version. Later steps depend on columns added by earlier ones, so the chain must run in version
 * order. Where SQLite cannot change a column in place, a step copies the table into a `_new`
 * table, drops the old one, renames the copy and recreates its indexes.
 */
package com.talrorel.core.impl.storage.message.db.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room checks the migrated schema against the entity definitions, so the column types, NOT NULL
 * flags, defaults and index names written here have to match what the entities declare for the
 * target version.
 */
object LDMessageMigrations {
    /**
     * JvmField exposes each migration as a plain static field for Java callers. From 37, the
     * helper is told not to keep notification local action state, so the rebuilt rows get 0 and
     * NULL for it.
     */
    @JvmField
    val MIGRATION_37_40 = object : Migration(37, 40) {
        override fun migrate(db: SupportSQLiteDatabase) {
            migrateDropGroupData(db = db, preserveLocalActionState = false)
        }
    }

    /**
     * From 38, the helper copies localActionState and localActionAt from the existing notification
     * rows.
     */
    @JvmField
    val MIGRATION_38_40 = object : Migration(38, 40) {
        override fun migrate(db: SupportSQLiteDatabase) {
            migrateDropGroupData(db = db, preserveLocalActionState = true)
        }
    }

    /**
     * Identical to the 38 step. Each of 37, 38 and 39 has its own single jump to 40, so there is
     * only one route from any of them.
     */
    @JvmField
    val MIGRATION_39_40 = object : Migration(39, 40) {
        override fun migrate(db: SupportSQLiteDatabase) {
            migrateDropGroupData(db = db, preserveLocalActionState = true)
        }
    }

    /**
     * Adds five nullable TEXT columns to notifications with no default, so every existing row
     * reads NULL in each of them.
     */
    @JvmField
    val MIGRATION_40_41 = object : Migration(40, 41) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // ADD COLUMN cannot be repeated, so running this step twice on the same database fails
            // because the column already exists.
            db.execSQL("ALTER TABLE ld_notification ADD COLUMN `groupId` TEXT")
            db.execSQL("ALTER TABLE ld_notification ADD COLUMN `groupName` TEXT")
            db.execSQL("ALTER TABLE ld_notification ADD COLUMN `sharerId` TEXT")
            db.execSQL("ALTER TABLE ld_notification ADD COLUMN `sharerName` TEXT")
            db.execSQL("ALTER TABLE ld_notification ADD COLUMN `parentRequestId` TEXT")
        }
    }

    /**
     * Adds two archive timestamps to conversations, with 0 in both for every existing row.
     */
    @JvmField
    val MIGRATION_41_42 = object : Migration(41, 42) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // SQLite only allows ADD COLUMN with NOT NULL when a non-null DEFAULT is given, which
            // is why the DEFAULT 0 is required here.
            db.execSQL("ALTER TABLE ld_conversation ADD COLUMN `archivedAt` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE ld_conversation ADD COLUMN `archivedPinnedAt` INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Adds the archived flag to messages, with 0 for all existing rows, and an index on
     * conversation, archived flag, message type and order key.
     */
    @JvmField
    val MIGRATION_42_43 = object : Migration(42, 43) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE ld_message ADD COLUMN `isArchived` INTEGER NOT NULL DEFAULT 0")
            // IF NOT EXISTS keeps the statement from failing if an index with this name is already
            // present.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_conversationId_isArchived_messageType_orderKey` ON `ld_message` (`conversationId`, `isArchived`, `messageType`, `orderKey`)")
        }
    }

    /**
     * Adds a nullable message text column to notifications; existing rows get NULL.
     */
    @JvmField
    val MIGRATION_43_44 = object : Migration(43, 44) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE ld_notification ADD COLUMN `message` TEXT")
        }
    }

    /**
     * Adds latestSeq and seeds it from lastMessageSeq. The UPDATE must come after the ALTER,
     * because the column has to exist before it can be written.
     */
    @JvmField
    val MIGRATION_44_45 = object : Migration(44, 45) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE ld_conversation ADD COLUMN `latestSeq` INTEGER NOT NULL DEFAULT 0")
            // Copies every row, so a conversation with lastMessageSeq 42 gets latestSeq 42, and no
            // row keeps the default 0.
            db.execSQL("UPDATE ld_conversation SET latestSeq = lastMessageSeq")
        }
    }

    /**
     * Adds display, cached-setting and unread-policy columns to conversations, backfills two of
     * them from existing data, adds indexes, and creates the unread aggregate table with its first
     * total. It reads lastMessageId, so it must run before the 46 to 47 step removes that column.
     */
    @JvmField
    val MIGRATION_45_46 = object : Migration(45, 46) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // ld_conversation 新增字段
            db.execSQL("ALTER TABLE ld_conversation ADD COLUMN `displayTitle` TEXT DEFAULT NULL")
            // Display title and avatar start as NULL for every existing row; nothing in this step
            // fills them.
            db.execSQL("ALTER TABLE ld_conversation ADD COLUMN `displayAvatar` TEXT DEFAULT NULL")
            // Filled below by matching the old lastMessageId against either clientMsgId or
            // serverMsgId of a message. LIMIT 1 keeps only one match when several rows qualify.
            // Rows with no match, or with a NULL or empty lastMessageId, keep NULL.
            db.execSQL("ALTER TABLE ld_conversation ADD COLUMN `lastMessageClientMsgId` TEXT DEFAULT NULL")
            // Starts at 0 and is then overwritten for every row from the conversation settings
            // table. COALESCE turns a missing settings row into 0, so a conversation with no
            // settings row ends up at 0.
            db.execSQL("ALTER TABLE ld_conversation ADD COLUMN `disturbEnabledCached` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE ld_conversation ADD COLUMN `totalUnreadSuppressedReason` INTEGER NOT NULL DEFAULT 0")
            // Existing rows all get policy version 1 from the default; the migration never changes
            // it afterwards.
            db.execSQL("ALTER TABLE ld_conversation ADD COLUMN `unreadPolicyVersion` INTEGER NOT NULL DEFAULT 1")

            // 根据旧的 lastMessageId 回填 lastMessageClientMsgId。
            db.execSQL(
                """
                UPDATE ld_conversation
                SET lastMessageClientMsgId = (
                    SELECT m.clientMsgId
                    FROM ld_message m
                    WHERE m.clientMsgId = ld_conversation.lastMessageId
                       OR m.serverMsgId = ld_conversation.lastMessageId
                    LIMIT 1
                )
                WHERE lastMessageId IS NOT NULL AND lastMessageId != ''
                """.trimIndent()
            )

            // 迁移时回填免打扰缓存。
            db.execSQL(
                """
                UPDATE ld_conversation
                SET disturbEnabledCached = COALESCE(
                    (
                        SELECT s.disturbEnabled
                        FROM ld_conversation_setting s
                        WHERE s.conversationId = ld_conversation.conversationId
                        LIMIT 1
                    ),
                    0
                )
                """.trimIndent()
            )

            // These indexes are created after the backfills, so they are built once over the final
            // values instead of being kept up to date during the UPDATEs.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_lastMessageClientMsgId` ON `ld_conversation` (`lastMessageClientMsgId`)")
            // This three-column index name is replaced by a two-column one in the 54 to 55 step,
            // when disturbEnabledCached is removed.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_hiddenByUser_hiddenByBlock_disturbEnabledCached` ON `ld_conversation` (`hiddenByUser`, `hiddenByBlock`, `disturbEnabledCached`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_scene_peerUserId` ON `ld_conversation` (`scene`, `peerUserId`)")

            // 引入未读聚合表，迁移时初始化一次主未读总数。
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `ld_conversation_unread_stat` (
                    `scope` TEXT NOT NULL,
                    `totalUnread` INTEGER NOT NULL,
                    `updatedAt` INTEGER NOT NULL,
                    PRIMARY KEY(`scope`)
                )
                """.trimIndent()
            )
            // Writes one 'main' row into the aggregate table, holding the unread sum over scene 0
            // conversations whose id is not '0' and that are not hidden by the user, not hidden by
            // block, not cached as do-not-disturb and not archived. For example, unread counts of
            // 3 (visible), 5 (archivedAt set) and 2 (visible) give 5. With no qualifying rows, SUM
            // yields NULL and COALESCE stores 0. INSERT OR REPLACE overwrites any existing 'main'
            // row. updatedAt is whole seconds since the epoch times 1000, so 1,700,000,000 becomes
            // 1,700,000,000,000. It reads archivedAt, which the 41 to 42 step added.
            db.execSQL(
                """
                INSERT OR REPLACE INTO ld_conversation_unread_stat(scope, totalUnread, updatedAt)
                SELECT
                    'main',
                    COALESCE(SUM(
                        CASE
                            WHEN hiddenByUser = 0
                             AND hiddenByBlock = 0
                             AND disturbEnabledCached = 0
                             AND archivedAt = 0
                            THEN unreadCount
                            ELSE 0
                        END
                    ), 0),
                    strftime('%s','now') * 1000
                FROM ld_conversation
                WHERE scene = 0 AND conversationId != '0'
                """.trimIndent()
            )
        }
    }

    /**
     * Rebuilds the conversations table without the old lastMessage columns, keeping every other
     * column and its data. The first DROP clears a `_new` table left over from an earlier attempt,
     * so the CREATE starts from an empty table.
     */
    @JvmField
    val MIGRATION_46_47 = object : Migration(46, 47) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // 重建会话表，去掉旧的 lastMessage* 字段
            db.execSQL("DROP TABLE IF EXISTS ld_conversation_new")
            // Defines the version 47 layout. DEFAULT clauses are repeated here so that inserts
            // that leave out these columns still satisfy NOT NULL.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `ld_conversation_new` (
                    `conversationId` TEXT NOT NULL,
                    `scene` INTEGER NOT NULL,
                    `targetId` TEXT NOT NULL,
                    `peerUserId` TEXT,
                    `senderId` TEXT NOT NULL,
                    `receiverId` TEXT NOT NULL,
                    `displayTitle` TEXT,
                    `displayAvatar` TEXT,
                    `lastMessageClientMsgId` TEXT,
                    `latestSeq` INTEGER NOT NULL DEFAULT 0,
                    `lastOrderKey` INTEGER NOT NULL,
                    `unreadCount` INTEGER NOT NULL,
                    `localReadSeq` INTEGER NOT NULL,
                    `localReadTime` INTEGER NOT NULL,
                    `remoteDeliverySeq` INTEGER NOT NULL,
                    `remoteDeliveryTime` INTEGER NOT NULL,
                    `remoteReadSeq` INTEGER NOT NULL,
                    `remoteReadTime` INTEGER NOT NULL,
                    `remoteReadUserId` TEXT,
                    `pinnedAt` INTEGER NOT NULL,
                    `hiddenByUser` INTEGER NOT NULL,
                    `hiddenByBlock` INTEGER NOT NULL,
                    `disturbEnabledCached` INTEGER NOT NULL DEFAULT 0,
                    `totalUnreadSuppressedReason` INTEGER NOT NULL DEFAULT 0,
                    `unreadPolicyVersion` INTEGER NOT NULL DEFAULT 1,
                    `archivedAt` INTEGER NOT NULL,
                    `archivedPinnedAt` INTEGER NOT NULL,
                    `createdAt` INTEGER NOT NULL,
                    `updatedAt` INTEGER NOT NULL,
                    PRIMARY KEY(`conversationId`)
                )
                """.trimIndent()
            )
            // INSERT and SELECT list the same columns in the same order; SQLite pairs them by
            // position, so the two lists must change together. Because the lastMessage columns are
            // not in the SELECT, their data is discarded.
            db.execSQL(
                """
                INSERT INTO ld_conversation_new (
                    conversationId, scene, targetId, peerUserId, senderId, receiverId,
                    displayTitle, displayAvatar, lastMessageClientMsgId,
                    latestSeq, lastOrderKey, unreadCount,
                    localReadSeq, localReadTime,
                    remoteDeliverySeq, remoteDeliveryTime,
                    remoteReadSeq, remoteReadTime, remoteReadUserId,
                    pinnedAt, hiddenByUser, hiddenByBlock,
                    disturbEnabledCached, totalUnreadSuppressedReason, unreadPolicyVersion,
                    archivedAt, archivedPinnedAt, createdAt, updatedAt
                )
                SELECT
                    conversationId, scene, targetId, peerUserId, senderId, receiverId,
                    displayTitle, displayAvatar, lastMessageClientMsgId,
                    latestSeq, lastOrderKey, unreadCount,
                    localReadSeq, localReadTime,
                    remoteDeliverySeq, remoteDeliveryTime,
                    remoteReadSeq, remoteReadTime, remoteReadUserId,
                    pinnedAt, hiddenByUser, hiddenByBlock,
                    disturbEnabledCached, totalUnreadSuppressedReason, unreadPolicyVersion,
                    archivedAt, archivedPinnedAt, createdAt, updatedAt
                FROM ld_conversation
                """.trimIndent()
            )
            // Dropping the old table also drops its indexes. That frees the index names, which are
            // then recreated on the renamed table.
            db.execSQL("DROP TABLE ld_conversation")
            db.execSQL("ALTER TABLE ld_conversation_new RENAME TO ld_conversation")
            // Recreates the two base indexes together with the three that the 45 to 46 step had
            // added.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_updatedAt` ON `ld_conversation` (`updatedAt`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_unreadCount` ON `ld_conversation` (`unreadCount`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_lastMessageClientMsgId` ON `ld_conversation` (`lastMessageClientMsgId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_hiddenByUser_hiddenByBlock_disturbEnabledCached` ON `ld_conversation` (`hiddenByUser`, `hiddenByBlock`, `disturbEnabledCached`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_scene_peerUserId` ON `ld_conversation` (`scene`, `peerUserId`)")
        }
    }

    /**
     * Adds two nullable INTEGER settings to user profiles. With no default, existing profiles read
     * NULL and not 0.
     */
    @JvmField
    val MIGRATION_47_48 = object : Migration(47, 48) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE ld_user_profile ADD COLUMN allowFriendAdd INTEGER")
            db.execSQL("ALTER TABLE ld_user_profile ADD COLUMN showOnlineStatus INTEGER")
        }
    }

    /**
     * Only rows with the value 1 are touched; rows holding any other value keep it.
     */
    @JvmField
    val MIGRATION_48_49 = object : Migration(48, 49) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // 将所有已归档消息重置为未归档。
            db.execSQL("UPDATE ld_message SET isArchived = 0 WHERE isArchived = 1")
        }
    }

    /**
     * Adds a quote reference to messages and indexes it per conversation.
     */
    @JvmField
    val MIGRATION_49_50 = object : Migration(49, 50) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // NULL means the message quotes nothing. The quote state below starts at 0 for every
            // existing row.
            db.execSQL("ALTER TABLE ld_message ADD COLUMN `quoteMessageId` TEXT DEFAULT NULL")
            db.execSQL("ALTER TABLE ld_message ADD COLUMN `quoteMessageState` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_conversationId_quoteMessageId` ON `ld_message` (`conversationId`, `quoteMessageId`)")
        }
    }

    /**
     * Same rebuild pattern as the 46 to 47 step, this time leaving out displayTitle and
     * displayAvatar. Their values are lost, and every other column is copied as it stands.
     */
    @JvmField
    val MIGRATION_50_51 = object : Migration(50, 51) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS ld_conversation_new")
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `ld_conversation_new` (
                    `conversationId` TEXT NOT NULL,
                    `scene` INTEGER NOT NULL,
                    `targetId` TEXT NOT NULL,
                    `peerUserId` TEXT,
                    `senderId` TEXT NOT NULL,
                    `receiverId` TEXT NOT NULL,
                    `lastMessageClientMsgId` TEXT,
                    `latestSeq` INTEGER NOT NULL DEFAULT 0,
                    `lastOrderKey` INTEGER NOT NULL,
                    `unreadCount` INTEGER NOT NULL,
                    `localReadSeq` INTEGER NOT NULL,
                    `localReadTime` INTEGER NOT NULL,
                    `remoteDeliverySeq` INTEGER NOT NULL,
                    `remoteDeliveryTime` INTEGER NOT NULL,
                    `remoteReadSeq` INTEGER NOT NULL,
                    `remoteReadTime` INTEGER NOT NULL,
                    `remoteReadUserId` TEXT,
                    `pinnedAt` INTEGER NOT NULL,
                    `hiddenByUser` INTEGER NOT NULL,
                    `hiddenByBlock` INTEGER NOT NULL,
                    `disturbEnabledCached` INTEGER NOT NULL DEFAULT 0,
                    `totalUnreadSuppressedReason` INTEGER NOT NULL DEFAULT 0,
                    `unreadPolicyVersion` INTEGER NOT NULL DEFAULT 1,
                    `archivedAt` INTEGER NOT NULL,
                    `archivedPinnedAt` INTEGER NOT NULL,
                    `createdAt` INTEGER NOT NULL,
                    `updatedAt` INTEGER NOT NULL,
                    PRIMARY KEY(`conversationId`)
                )
                """.trimIndent()
            )
            // Column order again has to match pairwise between the INSERT list and the SELECT
            // list.
            db.execSQL(
                """
                INSERT INTO ld_conversation_new (
                    conversationId, scene, targetId, peerUserId, senderId, receiverId,
                    lastMessageClientMsgId,
                    latestSeq, lastOrderKey, unreadCount,
                    localReadSeq, localReadTime,
                    remoteDeliverySeq, remoteDeliveryTime,
                    remoteReadSeq, remoteReadTime, remoteReadUserId,
                    pinnedAt, hiddenByUser, hiddenByBlock,
                    disturbEnabledCached, totalUnreadSuppressedReason, unreadPolicyVersion,
                    archivedAt, archivedPinnedAt, createdAt, updatedAt
                )
                SELECT
                    conversationId, scene, targetId, peerUserId, senderId, receiverId,
                    lastMessageClientMsgId,
                    latestSeq, lastOrderKey, unreadCount,
                    localReadSeq, localReadTime,
                    remoteDeliverySeq, remoteDeliveryTime,
                    remoteReadSeq, remoteReadTime, remoteReadUserId,
                    pinnedAt, hiddenByUser, hiddenByBlock,
                    disturbEnabledCached, totalUnreadSuppressedReason, unreadPolicyVersion,
                    archivedAt, archivedPinnedAt, createdAt, updatedAt
                FROM ld_conversation
                """.trimIndent()
            )
            // The five indexes are recreated under the same names as before, matching what Room
            // expects for this version.
            db.execSQL("DROP TABLE ld_conversation")
            db.execSQL("ALTER TABLE ld_conversation_new RENAME TO ld_conversation")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_updatedAt` ON `ld_conversation` (`updatedAt`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_unreadCount` ON `ld_conversation` (`unreadCount`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_lastMessageClientMsgId` ON `ld_conversation` (`lastMessageClientMsgId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_hiddenByUser_hiddenByBlock_disturbEnabledCached` ON `ld_conversation` (`hiddenByUser`, `hiddenByBlock`, `disturbEnabledCached`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_scene_peerUserId` ON `ld_conversation` (`scene`, `peerUserId`)")
        }
    }

    @JvmField
    val MIGRATION_51_52 = object : Migration(51, 52) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // For messageType 100, the UPDATE below moves fileName into payloadJson and clears
            // fileName. SQLite evaluates every SET expression against the row's values from before
            // the update, so payloadJson gets the old fileName even though fileName is set to NULL
            // in the same statement. Rows of other types keep their fileName and get a NULL
            // payloadJson.
            db.execSQL("ALTER TABLE ld_message ADD COLUMN `payloadJson` TEXT DEFAULT NULL")
            // messageType 为 100 的消息，把 fileName 中的内容移到 payloadJson。
            db.execSQL("UPDATE ld_message SET `payloadJson` = `fileName`, `fileName` = NULL WHERE `messageType` = 100")
        }
    }

    /**
     * Adds a nullable BLOB column to messages; existing rows hold NULL.
     */
    @JvmField
    val MIGRATION_52_53 = object : Migration(52, 53) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE ld_message ADD COLUMN `atUserBytes` BLOB DEFAULT NULL")
        }
    }

    /**
     * Rebuilds notifications so localActionState has DEFAULT 0, and drops the groupId, groupName
     * and message columns that earlier steps had added. The `_new` table is dropped first in case
     * it survives from an earlier attempt.
     */
    @JvmField
    val MIGRATION_53_54 = object : Migration(53, 54) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS ld_notification_new")
            // localId stays AUTOINCREMENT. Copying explicit ids raises the table's sequence to the
            // largest copied id, so new rows are numbered above every existing one.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `ld_notification_new` (
                    `localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `requestId` TEXT,
                    `seq` INTEGER,
                    `notificationType` INTEGER NOT NULL,
                    `sceneCode` INTEGER,
                    `userId` TEXT NOT NULL,
                    `userName` TEXT,
                    `operatorId` TEXT NOT NULL,
                    `operatorName` TEXT,
                    `sharerId` TEXT,
                    `sharerName` TEXT,
                    `parentRequestId` TEXT,
                    `status` INTEGER NOT NULL,
                    `localActionState` INTEGER NOT NULL DEFAULT 0,
                    `localActionAt` INTEGER,
                    `serverCreatedAt` INTEGER,
                    `serverUpdatedAt` INTEGER,
                    `localCreatedAt` INTEGER NOT NULL,
                    `localUpdatedAt` INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // COALESCE turns a NULL localActionState into 0, because the new column is NOT NULL
            // and a NULL would make the INSERT fail. Existing localId values are copied as they
            // are, so ids do not change.
            db.execSQL(
                """
                INSERT INTO ld_notification_new (
                    localId, requestId, seq, notificationType, sceneCode,
                    userId, userName, operatorId, operatorName,
                    sharerId, sharerName, parentRequestId, status,
                    localActionState, localActionAt,
                    serverCreatedAt, serverUpdatedAt, localCreatedAt, localUpdatedAt
                )
                SELECT
                    localId, requestId, seq, notificationType, sceneCode,
                    userId, userName, operatorId, operatorName,
                    sharerId, sharerName, parentRequestId, status,
                    COALESCE(localActionState, 0), localActionAt,
                    serverCreatedAt, serverUpdatedAt, localCreatedAt, localUpdatedAt
                FROM ld_notification
                """.trimIndent()
            )
            // The old table's indexes are dropped along with it; the same index names are created
            // again below.
            db.execSQL("DROP TABLE ld_notification")
            db.execSQL("ALTER TABLE ld_notification_new RENAME TO ld_notification")
            // In this unique index, any number of rows may have a NULL requestId. If two rows
            // share the same non-null requestId, index creation fails and the migration fails with
            // it.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ld_notification_requestId` ON `ld_notification` (`requestId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_seq` ON `ld_notification` (`seq`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_notificationType` ON `ld_notification` (`notificationType`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_serverCreatedAt` ON `ld_notification` (`serverCreatedAt`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_localCreatedAt` ON `ld_notification` (`localCreatedAt`)")
        }
    }

    /**
     * Drops the conversation settings table and rebuilds conversations without
     * disturbEnabledCached. The cached value is discarded, not moved anywhere.
     */
    @JvmField
    val MIGRATION_54_55 = object : Migration(54, 55) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Once this table is gone, nothing can be backfilled from it any more, so the 45 to 46
            // backfill only works on databases that pass through that step before this one.
            db.execSQL("DROP TABLE IF EXISTS ld_conversation_setting")

            // 重建会话表，去掉 disturbEnabledCached 字段。
            db.execSQL("DROP TABLE IF EXISTS ld_conversation_new")
            // Same column set as the 51 layout, minus disturbEnabledCached.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `ld_conversation_new` (
                    `conversationId` TEXT NOT NULL,
                    `scene` INTEGER NOT NULL,
                    `targetId` TEXT NOT NULL,
                    `peerUserId` TEXT,
                    `senderId` TEXT NOT NULL,
                    `receiverId` TEXT NOT NULL,
                    `lastMessageClientMsgId` TEXT,
                    `latestSeq` INTEGER NOT NULL DEFAULT 0,
                    `lastOrderKey` INTEGER NOT NULL,
                    `unreadCount` INTEGER NOT NULL,
                    `localReadSeq` INTEGER NOT NULL,
                    `localReadTime` INTEGER NOT NULL,
                    `remoteDeliverySeq` INTEGER NOT NULL,
                    `remoteDeliveryTime` INTEGER NOT NULL,
                    `remoteReadSeq` INTEGER NOT NULL,
                    `remoteReadTime` INTEGER NOT NULL,
                    `remoteReadUserId` TEXT,
                    `pinnedAt` INTEGER NOT NULL,
                    `hiddenByUser` INTEGER NOT NULL,
                    `hiddenByBlock` INTEGER NOT NULL,
                    `totalUnreadSuppressedReason` INTEGER NOT NULL DEFAULT 0,
                    `unreadPolicyVersion` INTEGER NOT NULL DEFAULT 1,
                    `archivedAt` INTEGER NOT NULL,
                    `archivedPinnedAt` INTEGER NOT NULL,
                    `createdAt` INTEGER NOT NULL,
                    `updatedAt` INTEGER NOT NULL,
                    PRIMARY KEY(`conversationId`)
                )
                """.trimIndent()
            )
            // The SELECT lists neither removed column, so the copy works even though the old table
            // still has it.
            db.execSQL(
                """
                INSERT INTO ld_conversation_new (
                    conversationId, scene, targetId, peerUserId, senderId, receiverId,
                    lastMessageClientMsgId,
                    latestSeq, lastOrderKey, unreadCount,
                    localReadSeq, localReadTime,
                    remoteDeliverySeq, remoteDeliveryTime,
                    remoteReadSeq, remoteReadTime, remoteReadUserId,
                    pinnedAt, hiddenByUser, hiddenByBlock,
                    totalUnreadSuppressedReason, unreadPolicyVersion,
                    archivedAt, archivedPinnedAt, createdAt, updatedAt
                )
                SELECT
                    conversationId, scene, targetId, peerUserId, senderId, receiverId,
                    lastMessageClientMsgId,
                    latestSeq, lastOrderKey, unreadCount,
                    localReadSeq, localReadTime,
                    remoteDeliverySeq, remoteDeliveryTime,
                    remoteReadSeq, remoteReadTime, remoteReadUserId,
                    pinnedAt, hiddenByUser, hiddenByBlock,
                    totalUnreadSuppressedReason, unreadPolicyVersion,
                    archivedAt, archivedPinnedAt, createdAt, updatedAt
                FROM ld_conversation
                """.trimIndent()
            )
            // Dropping the old table removes its three-column index together with the table.
            db.execSQL("DROP TABLE ld_conversation")
            db.execSQL("ALTER TABLE ld_conversation_new RENAME TO ld_conversation")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_updatedAt` ON `ld_conversation` (`updatedAt`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_unreadCount` ON `ld_conversation` (`unreadCount`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_lastMessageClientMsgId` ON `ld_conversation` (`lastMessageClientMsgId`)")
            // Replaces the old three-column index with one on the two hide flags only, since the
            // third column no longer exists.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_hiddenByUser_hiddenByBlock` ON `ld_conversation` (`hiddenByUser`, `hiddenByBlock`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_scene_peerUserId` ON `ld_conversation` (`scene`, `peerUserId`)")
        }
    }

    /**
     * Lists every migration object defined above exactly once, in version order. A new step has to
     * be both defined and added here to become part of the set.
     */
    @JvmField
    val ALL_MIGRATIONS: Array<Migration> = arrayOf(
        MIGRATION_37_40,
        MIGRATION_38_40,
        MIGRATION_39_40,
        MIGRATION_40_41,
        MIGRATION_41_42,
        MIGRATION_42_43,
        MIGRATION_43_44,
        MIGRATION_44_45,
        MIGRATION_45_46,
        MIGRATION_46_47,
        MIGRATION_47_48,
        MIGRATION_48_49,
        MIGRATION_49_50,
        MIGRATION_50_51,
        MIGRATION_51_52,
        MIGRATION_52_53,
        MIGRATION_53_54,
        MIGRATION_54_55
    )

    /**
     * Deletes group-related rows from messages, conversations, conversation settings,
     * notifications, notification unread state and sync checkpoints. It then rebuilds the message,
     * conversation and notification tables without their group columns and drops four group
     * tables. The DELETEs run first because they read columns such as groupId that the rebuilds
     * remove. preserveLocalActionState decides whether notification action state is copied or
     * reset to 0 and NULL.
     */
    private fun migrateDropGroupData(db: SupportSQLiteDatabase, preserveLocalActionState: Boolean) {
        // A message is removed if any one of the three conditions holds, for example a message of
        // type 8 even when its groupId is NULL.
        db.execSQL("DELETE FROM ld_message WHERE groupId IS NOT NULL OR groupEventBytes IS NOT NULL OR messageType = 8")
        // Removes conversations with scene 1 as well as any conversation that has a groupId set,
        // whatever its scene.
        db.execSQL("DELETE FROM ld_conversation WHERE scene = 1 OR groupId IS NOT NULL")
        // Removes only the scene 1 settings rows; the other settings rows survive and are dropped
        // later by the 54 to 55 step.
        db.execSQL("DELETE FROM ld_conversation_setting WHERE scene = 1")
        // A notification is removed if any one of these five columns is non-null. The rows that
        // remain therefore hold NULL in all five, so dropping the columns in the rebuild below
        // loses no data.
        db.execSQL(
            """
            DELETE FROM ld_notification
            WHERE groupId IS NOT NULL
                OR groupName IS NOT NULL
                OR sharerId IS NOT NULL
                OR sharerName IS NOT NULL
                OR parentRequestId IS NOT NULL
            """.trimIndent()
        )

        // Created if missing so that the DELETE that follows always finds the table, and so the
        // table exists for the app after the upgrade.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `ld_notification_unread_state` (
                `scope` TEXT NOT NULL,
                `readSeq` INTEGER NOT NULL,
                `maxSeq` INTEGER NOT NULL,
                `unreadCount` INTEGER NOT NULL,
                `lastReadAt` INTEGER NOT NULL,
                `createdAt` INTEGER NOT NULL,
                `updatedAt` INTEGER NOT NULL,
                PRIMARY KEY(`scope`)
            )
            """.trimIndent()
        )
        // Only the row with scope 'group' is removed; rows for other scopes are kept.
        db.execSQL("DELETE FROM ld_notification_unread_state WHERE scope = 'group'")
        // lower() turns scopeType to lower case before the substring test, so values such as
        // 'GroupMsg' and 'SYNC_GROUP' both match and are deleted.
        db.execSQL("DELETE FROM ld_sync_checkpoint WHERE lower(scopeType) LIKE '%group%'")
        // Clears a leftover `_new` table so that the CREATE below starts from an empty table.
        db.execSQL("DROP TABLE IF EXISTS ld_message_new")

        // The message layout for version 40. It has no group columns; any column not listed here
        // is dropped when the data is copied.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `ld_message_new` (
                `localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                `clientMsgId` TEXT NOT NULL,
                `serverMsgId` TEXT,
                `conversationId` TEXT NOT NULL,
                `senderId` TEXT NOT NULL,
                `receiverId` TEXT NOT NULL,
                `messageType` INTEGER NOT NULL,
                `content` TEXT NOT NULL,
                `quoteMessageBytes` BLOB,
                `shareCardMessageBytes` BLOB,
                `attachmentLocalUri` TEXT,
                `attachmentThumbLocalUri` TEXT,
                `attachmentRemoteUrl` TEXT,
                `attachmentThumbUrl` TEXT,
                `attachmentWidth` INTEGER,
                `attachmentHeight` INTEGER,
                `mimeType` TEXT,
                `fileName` TEXT,
                `durationSec` INTEGER,
                `totalBytes` INTEGER,
                `seq` INTEGER,
                `serverTime` INTEGER,
                `localTime` INTEGER NOT NULL,
                `orderKey` INTEGER NOT NULL,
                `direction` INTEGER NOT NULL,
                `sendStatus` INTEGER NOT NULL,
                `transferStage` INTEGER NOT NULL,
                `progress` INTEGER NOT NULL,
                `isDeleted` INTEGER NOT NULL,
                `errorCode` INTEGER,
                `errorMessage` TEXT,
                `ackTime` INTEGER,
                `createdAt` INTEGER NOT NULL,
                `updatedAt` INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // Copies the remaining messages column by column, keeping localId, so existing ids and
        // ordering stay the same.
        db.execSQL(
            """
            INSERT INTO ld_message_new (
                localId, clientMsgId, serverMsgId, conversationId, senderId, receiverId,
                messageType, content, quoteMessageBytes, shareCardMessageBytes,
                attachmentLocalUri, attachmentThumbLocalUri, attachmentRemoteUrl, attachmentThumbUrl,
                attachmentWidth, attachmentHeight, mimeType, fileName, durationSec, totalBytes,
                seq, serverTime, localTime, orderKey, direction, sendStatus, transferStage, progress,
                isDeleted, errorCode, errorMessage, ackTime, createdAt, updatedAt
            )
            SELECT
                localId, clientMsgId, serverMsgId, conversationId, senderId, receiverId,
                messageType, content, quoteMessageBytes, shareCardMessageBytes,
                attachmentLocalUri, attachmentThumbLocalUri, attachmentRemoteUrl, attachmentThumbUrl,
                attachmentWidth, attachmentHeight, mimeType, fileName, durationSec, totalBytes,
                seq, serverTime, localTime, orderKey, direction, sendStatus, transferStage, progress,
                isDeleted, errorCode, errorMessage, ackTime, createdAt, updatedAt
            FROM ld_message
            """.trimIndent()
        )
        // Dropping the old message table removes its indexes, and the five indexes below are then
        // built on the renamed table.
        db.execSQL("DROP TABLE ld_message")
        db.execSQL("ALTER TABLE ld_message_new RENAME TO ld_message")
        // Creating a unique index on clientMsgId fails if two remaining messages share a
        // clientMsgId, and the migration fails with it.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ld_message_clientMsgId` ON `ld_message` (`clientMsgId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_serverMsgId` ON `ld_message` (`serverMsgId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_conversationId_isDeleted_orderKey` ON `ld_message` (`conversationId`, `isDeleted`, `orderKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_conversationId_sendStatus_updatedAt` ON `ld_message` (`conversationId`, `sendStatus`, `updatedAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_updatedAt` ON `ld_message` (`updatedAt`)")
        // Conversations get the same rebuild pattern, using the version 40 layout, which still has
        // the lastMessage columns.
        db.execSQL("DROP TABLE IF EXISTS ld_conversation_new")
        // lastMessagePreview, lastMessageType and the other NOT NULL columns have no defaults
        // here, so every copied row must already hold values for them.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `ld_conversation_new` (
                `conversationId` TEXT NOT NULL,
                `scene` INTEGER NOT NULL,
                `targetId` TEXT NOT NULL,
                `peerUserId` TEXT,
                `senderId` TEXT NOT NULL,
                `receiverId` TEXT NOT NULL,
                `lastMessageId` TEXT,
                `lastMessageType` INTEGER NOT NULL,
                `lastMessagePreview` TEXT NOT NULL,
                `lastMessageTime` INTEGER NOT NULL,
                `lastMessageSeq` INTEGER NOT NULL,
                `lastOrderKey` INTEGER NOT NULL,
                `unreadCount` INTEGER NOT NULL,
                `localReadSeq` INTEGER NOT NULL,
                `localReadTime` INTEGER NOT NULL,
                `remoteDeliverySeq` INTEGER NOT NULL,
                `remoteDeliveryTime` INTEGER NOT NULL,
                `remoteReadSeq` INTEGER NOT NULL,
                `remoteReadTime` INTEGER NOT NULL,
                `remoteReadUserId` TEXT,
                `pinnedAt` INTEGER NOT NULL,
                `hiddenByUser` INTEGER NOT NULL,
                `hiddenByBlock` INTEGER NOT NULL,
                `createdAt` INTEGER NOT NULL,
                `updatedAt` INTEGER NOT NULL,
                PRIMARY KEY(`conversationId`)
            )
            """.trimIndent()
        )
        // Copies the remaining conversations without groupId. The lastMessage values are kept,
        // because later steps read lastMessageId and lastMessageSeq.
        db.execSQL(
            """
            INSERT INTO ld_conversation_new (
                conversationId, scene, targetId, peerUserId, senderId, receiverId,
                lastMessageId, lastMessageType, lastMessagePreview, lastMessageTime, lastMessageSeq,
                lastOrderKey, unreadCount, localReadSeq, localReadTime, remoteDeliverySeq,
                remoteDeliveryTime, remoteReadSeq, remoteReadTime, remoteReadUserId, pinnedAt,
                hiddenByUser, hiddenByBlock, createdAt, updatedAt
            )
            SELECT
                conversationId, scene, targetId, peerUserId, senderId, receiverId,
                lastMessageId, lastMessageType, lastMessagePreview, lastMessageTime, lastMessageSeq,
                lastOrderKey, unreadCount, localReadSeq, localReadTime, remoteDeliverySeq,
                remoteDeliveryTime, remoteReadSeq, remoteReadTime, remoteReadUserId, pinnedAt,
                hiddenByUser, hiddenByBlock, createdAt, updatedAt
            FROM ld_conversation
            """.trimIndent()
        )
        // Only the two base indexes are recreated here; later steps add the others.
        db.execSQL("DROP TABLE ld_conversation")
        db.execSQL("ALTER TABLE ld_conversation_new RENAME TO ld_conversation")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_updatedAt` ON `ld_conversation` (`updatedAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_unreadCount` ON `ld_conversation` (`unreadCount`)")

        // Notifications are rebuilt last, into a layout that has no group, sharer or parent
        // request columns. The 40 to 41 step adds those columns back as empty nullable columns.
        db.execSQL("DROP TABLE IF EXISTS ld_notification_new")
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `ld_notification_new` (
                `localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                `requestId` TEXT,
                `seq` INTEGER,
                `notificationType` INTEGER NOT NULL,
                `sceneCode` INTEGER,
                `userId` TEXT NOT NULL,
                `userName` TEXT,
                `operatorId` TEXT NOT NULL,
                `operatorName` TEXT,
                `status` INTEGER NOT NULL,
                `localActionState` INTEGER NOT NULL,
                `localActionAt` INTEGER,
                `serverCreatedAt` INTEGER,
                `serverUpdatedAt` INTEGER,
                `localCreatedAt` INTEGER NOT NULL,
                `localUpdatedAt` INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // When preserveLocalActionState is false, the SELECT writes the literals 0 and NULL
        // instead of reading localActionState and localActionAt, so the old table is not read for
        // those two columns. The template is filled in on the Kotlin side from a Boolean alone, so
        // the SQL can only take one of these two forms.
        db.execSQL(
            """
            INSERT INTO ld_notification_new (
                localId, requestId, seq, notificationType, sceneCode, userId, userName,
                operatorId, operatorName, status, localActionState, localActionAt,
                serverCreatedAt, serverUpdatedAt, localCreatedAt, localUpdatedAt
            )
            SELECT
                localId, requestId, seq, notificationType, sceneCode, userId, userName,
                operatorId, operatorName, status, ${if (preserveLocalActionState) "localActionState" else "0"}, ${if (preserveLocalActionState) "localActionAt" else "NULL"},
                serverCreatedAt, serverUpdatedAt, localCreatedAt, localUpdatedAt
            FROM ld_notification
            """.trimIndent()
        )
        // Same drop, rename and reindex sequence as the other rebuilds; the index names match
        // those that the 53 to 54 step recreates later.
        db.execSQL("DROP TABLE ld_notification")
        db.execSQL("ALTER TABLE ld_notification_new RENAME TO ld_notification")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ld_notification_requestId` ON `ld_notification` (`requestId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_seq` ON `ld_notification` (`seq`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_notificationType` ON `ld_notification` (`notificationType`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_serverCreatedAt` ON `ld_notification` (`serverCreatedAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_localCreatedAt` ON `ld_notification` (`localCreatedAt`)")

        // IF EXISTS lets the helper run on databases that never had some of these group tables.
        db.execSQL("DROP TABLE IF EXISTS ld_group_profile")
        db.execSQL("DROP TABLE IF EXISTS ld_group_member")
        db.execSQL("DROP TABLE IF EXISTS ld_group_message_sync")
        db.execSQL("DROP TABLE IF EXISTS ld_group_notice")
    }

}
