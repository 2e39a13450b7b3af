/*
 * Keeps a full-text search table in step with text messages. A batch is narrowed to undeleted
 * type-0 messages, the FTS4 table is created on first use, and then each message's row is
 * replaced, keyed by clientMsgId. The only shared state is the creation flag, held per instance.
 */
package com.talrorel.core.impl.storage.message.db.fts

import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import app.friend.data.entity.MessageEntity
import java.util.concurrent.atomic.AtomicBoolean

class LDMessageFtsIndexer(
    private val db: LDMessageDatabase,
) {
    private val ftsTableCreated = AtomicBoolean(false)

    fun upsertForTextMessages(messages: List<MessageEntity>) {
        val textMessages = messages
            .asSequence()
            .filter { it.messageType == 0 } // ChatMessageType.TEXT
            .filter { !it.isDeleted }
            .toList()

        // An empty batch returns before touching the database, so the table is not created yet.
        if (textMessages.isEmpty()) {
            return
        }

        // The FTS table is created lazily; the flag is set only after creation has finished.
        if (!ftsTableCreated.get()) {
            db.openHelper.writableDatabase.execSQL(
                """
                CREATE VIRTUAL TABLE IF NOT EXISTS ld_message_fts
                USING fts4(
                    clientMsgId TEXT,
                    conversationId TEXT,
                    content TEXT
                )
                """.trimIndent(),
            )
            // IF NOT EXISTS makes a repeated create harmless when two threads both see the flag
            // unset.
            ftsTableCreated.set(true)
        }

        val writableDatabase = db.openHelper.writableDatabase
        // FTS4 has no unique key, so the old row is deleted first; a message indexed twice keeps
        // one row.
        textMessages.forEach { message ->
            writableDatabase.execSQL(
                "DELETE FROM ld_message_fts WHERE clientMsgId = ?",
                arrayOf(message.clientMsgId),
            )
            writableDatabase.execSQL(
                "INSERT INTO ld_message_fts(clientMsgId, conversationId, content) VALUES (?, ?, ?)",
                arrayOf(
                    message.clientMsgId,
                    message.conversationId,
                    message.content,
                ),
            )
        }
    }
}
