/*
 * Backfills the full-text index for sent, undeleted, non-empty text messages in ld_message. It
 * pages through the table 500 rows at a time in localId order. Each usable row is wrapped in a
 * MessageEntity whose only meaningful fields are clientMsgId, conversationId and content, and each
 * batch goes to LDMessageFtsIndexer. A failed batch is logged and skipped, and the FTS_INDEX step
 * is marked done regardless.
 */
package com.talrorel.core.impl.storage.message.migration

import app.friend.data.entity.MessageEntity
import app.log.Logger as LDLog
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import com.talrorel.core.impl.storage.message.db.fts.LDMessageFtsIndexer

/** 为 `ld_message` 中已发送的文本消息补建 FTS 索引。 */
internal suspend fun stepFtsIndex(db: LDMessageDatabase, userId: String) {
    val indexer = LDMessageFtsIndexer(db)
    var indexed = 0L
    var offset = 0
    val batch = 500
    val readable = db.openHelper.readableDatabase
    while (true) {
        val list = ArrayList<MessageEntity>()
        // Only rows with sendStatus 2 and messageType 0 are selected; the paging values are bound
        // as strings.
        readable.query(
            "SELECT clientMsgId, conversationId, content FROM ld_message WHERE isDeleted = 0 AND sendStatus = ? AND messageType = 0 AND content != '' ORDER BY localId ASC LIMIT ? OFFSET ?",
            arrayOf(
                "2",
                batch.toString(),
                offset.toString(),
            ),
        ).use { cur ->
            while (cur.moveToNext()) {
                // Rows with a null id or conversation are dropped but still consume a slot of the
                // page.
                val clientMsgId = cur.getString(0) ?: continue
                val conversationId = cur.getString(1) ?: continue
                val content = cur.getString(2) ?: ""
                if (content.isBlank()) continue
                list += MessageEntity(
                    clientMsgId = clientMsgId,
                    conversationId = conversationId,
                    senderId = "",
                    receiverId = "",
                    messageType = 0,
                    content = content,
                    localTime = 0L,
                    orderKey = 0L,
                    serverTime = 0L,
                    direction = 1,
                    sendStatus = 2,
                    transferStage = 0,
                    progress = 100,
                    isDeleted = false,
                    createdAt = 0L,
                    updatedAt = 0L,
                )
            }
        }
        if (list.isEmpty()) break
        runCatching { indexer.upsertForTextMessages(list) }
            .onFailure { LDLog.error("LegacyMigrator", "fts batch failed at offset=$offset", it) }
        // The count includes entries from batches whose indexing failed.
        indexed += list.size
        // The offset advances by the page size, not by the number of entries kept, because skipped
        // rows were still read.
        offset += batch
        if (list.size < batch) break
    }
    LDLegacyMigrationState.markStepDone(userId, LDLegacyMigrationState.Step.FTS_INDEX)
    LDLegacyDataMigrator.logStepRow("fts_index", "text_messages_indexed=$indexed")
}
