package com.talrorel.core.impl.storage.message.migration

import app.client.data.local.store.friend.db.entity.ContactRelation
import app.friend.data.entity.MessageEntity
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import imsdk.client.core.impl.store.db.room.entity.ConversationEntity
import sdk.im.client.core.storage.db.contact.entity.ContactProfile

/** The legacy `user` row of this user becomes its ld_user_profile row. */
internal suspend fun stepUserProfile(legacy: LDLegacyMmSdkDatabase, userId: String, db: LDMessageDatabase, now: Long) {
    val row = legacy.queryOne("SELECT * FROM user WHERE id = ?", arrayOf(userId), UserRowMapper(userId))
    if (row != null && db.userProfileDao().getById(row.userId) == null) {
        db.userProfileDao().upsert(
            ContactProfile(
                userId = row.userId,
                nickname = row.name.orEmpty(),
                avatar = row.imgURL,
                signature = row.signature,
                phone = row.userPhone,
                serverUpdatedAt = row.createTime ?: 0L,
                localUpdatedAt = now
            )
        )
    }
    LDLegacyMigrationState.markStepDone(userId, LDLegacyMigrationState.Step.USER_PROFILE)
    LDLegacyDataMigrator.logStepRow("user_profile", if (row == null) "legacy row missing" else "migrated")
}

/** Legacy friends become friend relations (and profiles where none exist); the blacklist sets isBlocked. */
internal suspend fun stepFriend(legacy: LDLegacyMmSdkDatabase, userId: String, db: LDMessageDatabase, now: Long) {
    val friends = legacy.readFriends(userId)
    val blocked = legacy.queryList("SELECT blockedUserId FROM blacklist WHERE userId = ?", arrayOf(userId), BlackListMapper).toSet()
    val existing = db.friendRelationDao().getRelations(friends.map { it.friendId }).map { it.friendId }.toSet()
    val relations = friends.filter { it.friendId !in existing }.map { f ->
        ContactRelation(
            friendId = f.friendId,
            remark = f.remark,
            status = f.status,
            isBlocked = f.isBlacklisted || f.friendId in blocked,
            serverCreatedAt = f.createTime ?: 0L,
            serverUpdatedAt = f.updateTime ?: 0L,
            localUpdatedAt = now
        )
    }
    db.friendRelationDao().insertRelations(relations)
    val profiles = friends.filter { db.userProfileDao().getById(it.friendId) == null }.map { f ->
        ContactProfile(userId = f.friendId, nickname = f.name.orEmpty(), avatar = f.avatarUrl, localUpdatedAt = now)
    }
    db.userProfileDao().upsertAll(profiles)
    LDLegacyMigrationState.markStepDone(userId, LDLegacyMigrationState.Step.FRIEND)
    LDLegacyDataMigrator.logStepRow("friend", "scanned=${friends.size}  ok=${relations.size}  blocked=${blocked.size}")
}

/**
 * Single-chat rows of chat_message become ld_message rows in the conversation of the peer. A row
 * keeps its server id as clientMsgId when it has one; rows already present are skipped.
 */
internal suspend fun stepMessage(legacy: LDLegacyMmSdkDatabase, db: LDMessageDatabase, userId: String, now: Long) {
    val rows = legacy.queryList("SELECT * FROM chat_message WHERE isGroup = 0 OR isGroup IS NULL ORDER BY id", emptyArray(), MessageRowMapper)
    var ok = 0
    rows.chunked(200).forEach { chunk ->
        val messages = chunk.mapNotNull { r ->
            val outgoing = r.isSelf || r.senderId == userId
            val peer = (if (outgoing) r.receiverId else r.senderId)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val time = r.serverTimestamp.takeIf { it > 0L } ?: r.timestamp
            MessageEntity(
                clientMsgId = r.serverMessageId?.takeIf { it.isNotBlank() } ?: "legacy_msg_${r.id}",
                serverMsgId = r.serverMessageId,
                conversationId = peer,
                senderId = r.senderId.orEmpty(),
                receiverId = r.receiverId.orEmpty(),
                messageType = r.messageType,
                content = r.content.orEmpty(),
                payloadJson = r.extra,
                attachmentLocalUri = r.attachmentLocalPath,
                attachmentThumbLocalUri = r.attachmentLocalThumbPath,
                attachmentRemoteUrl = r.attachmentUrl,
                attachmentThumbUrl = r.attachmentThumbUrl,
                attachmentWidth = r.attachmentWidth,
                attachmentHeight = r.attachmentHeight,
                mimeType = r.attachmentType,
                durationSec = r.attachmentLength,
                totalBytes = r.attachmentSize,
                seq = r.sequence.takeIf { it > 0L },
                serverTime = r.serverTimestamp.takeIf { it > 0L },
                localTime = r.timestamp,
                orderKey = if (r.sequence > 0L) r.sequence else time,
                direction = if (outgoing) 0 else 1,
                // A legacy outgoing row without a server id never reached the server.
                sendStatus = if (!outgoing || !r.serverMessageId.isNullOrBlank()) 2 else 3,
                transferStage = 0,
                progress = 100,
                isDeleted = r.recall != 0,
                isArchived = r.isArchived,
                createdAt = r.createTime ?: now,
                updatedAt = now
            )
        }
        val present = db.messageDao().getExistingClientMsgIds(messages.map { it.clientMsgId }).toSet()
        val fresh = messages.filter { it.clientMsgId !in present }
        db.messageDao().insertAll(fresh)
        ok += fresh.size
    }
    LDLegacyMigrationState.markStepDone(userId, LDLegacyMigrationState.Step.MESSAGE)
    LDLegacyDataMigrator.logStepRow("message", "scanned=${rows.size}  ok=$ok")
}

/** Single-chat conversations (type 0) become ld_conversation rows pointing at their newest message. */
internal suspend fun stepConversation(legacy: LDLegacyMmSdkDatabase, userId: String, db: LDMessageDatabase, now: Long) {
    val rows = legacy.readConversations().filter { it.type == 0 }
    var ok = 0
    for (r in rows) {
        if (db.conversationDao().findById(r.conversationId) != null) continue
        val latest = db.messageDao().getLatestMessage(r.conversationId)
        db.conversationDao().upsert(
            ConversationEntity(
                r.conversationId, 0, r.conversationId, r.conversationId, userId, r.conversationId,
                latest?.clientMsgId, latest?.seq ?: r.seq, latest?.orderKey ?: r.messageTime, r.unreadCount,
                0L, 0L, 0L, 0L, 0L, 0L, null, if (r.isTop) r.messageTime.coerceAtLeast(1L) else 0L, r.isHidden, false,
                0, 1, if (r.isArchived) now else 0L, 0L, now, r.updateTime ?: now
            )
        )
        ok++
    }
    LDLegacyMigrationState.markStepDone(userId, LDLegacyMigrationState.Step.CONVERSATION)
    LDLegacyDataMigrator.logStepRow("conversation", "scanned=${rows.size}  ok=$ok")
}

/** Migrated friend notifications count as read: the friend scope's read cursor starts at their newest seq. */
internal suspend fun stepNotificationUnreadState(db: LDMessageDatabase, now: Long, userId: String) {
    db.openHelper.writableDatabase.execSQL(
        "INSERT OR IGNORE INTO ld_notification_unread_state (scope, readSeq, maxSeq, unreadCount, lastReadAt, createdAt, updatedAt) " +
            "SELECT 'friend', IFNULL(MAX(seq), 0), IFNULL(MAX(seq), 0), 0, ?, ?, ? FROM ld_notification",
        arrayOf<Any>(now, now, now)
    )
    LDLegacyMigrationState.markStepDone(userId, LDLegacyMigrationState.Step.NOTIFICATION_UNREAD_STATE)
    LDLegacyDataMigrator.logStepRow("notif_unread", "scope=friend")
}

/** Counts what the migration left in the new tables; a conversation whose last message is missing fails the check. */
internal suspend fun stepSelfCheck(db: LDMessageDatabase, now: Long, userId: String) {
    val readable = db.openHelper.readableDatabase
    fun count(sql: String): Long = readable.query(sql).use { if (it.moveToFirst()) it.getLong(0) else 0L }
    val messages = count("SELECT COUNT(*) FROM ld_message")
    val conversations = count("SELECT COUNT(*) FROM ld_conversation")
    val dangling = count(
        "SELECT COUNT(*) FROM ld_conversation c WHERE c.lastMessageClientMsgId IS NOT NULL " +
            "AND NOT EXISTS (SELECT 1 FROM ld_message m WHERE m.clientMsgId = c.lastMessageClientMsgId)"
    )
    LDLegacyDataMigrator.logStepRow("self_check", "messages=$messages  conversations=$conversations  dangling=$dangling  at=$now", dangling == 0L)
    check(dangling == 0L) { "$dangling conversations point at missing messages" }
    LDLegacyMigrationState.markStepDone(userId, LDLegacyMigrationState.Step.SELF_CHECK)
}
