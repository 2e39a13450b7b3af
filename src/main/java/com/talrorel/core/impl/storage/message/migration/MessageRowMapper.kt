/*
 * Converts the cursor's current row into a MessageRow, reading each column by name and leaving
 * cursor movement to the caller.
 */
package com.talrorel.core.impl.storage.message.migration

import android.database.Cursor
import datastore.legacy.MessageRow
import storage.cursor.getInt
import storage.cursor.getLong
import storage.cursor.getString

/**
 * Unlike the other mappers here, it never returns null, so queryList keeps every row, even one
 * with no id, which becomes 0L. Missing counters and times default to 0, sendStatus to 1, and
 * isGroup, isSelf and isArchived are true only for 1; attachment fields and createTime stay null
 * when absent.
 */
internal val MessageRowMapper: (Cursor) -> MessageRow = { c ->
    MessageRow(
        id = c.getLong("id") ?: 0L,
        conversationId = c.getString("conversationId"),
        messageType = c.getInt("messageType") ?: 0,
        senderId = c.getString("senderId"),
        receiverId = c.getString("receiverId"),
        content = c.getString("content"),
        sequence = c.getLong("sequence") ?: 0L,
        serverMessageId = c.getString("serverMessageId"),
        sendStatus = c.getInt("sendStatus") ?: 1,
        timestamp = c.getLong("timestamp") ?: 0L,
        serverTimestamp = c.getLong("serverTimestamp") ?: 0L,
        recall = c.getInt("recall") ?: 0,
        isGroup = c.getInt("isGroup") == 1,
        extra = c.getString("extra"),
        attachmentUrl = c.getString("attachmentUrl"),
        attachmentLocalPath = c.getString("attachmentLocalPath"),
        attachmentThumbUrl = c.getString("attachmentThumbUrl"),
        attachmentLocalThumbPath = c.getString("attachmentLocalThumbPath"),
        attachmentType = c.getString("attachmentType"),
        attachmentSize = c.getLong("attachmentSize"),
        attachmentWidth = c.getInt("attachmentWidth"),
        attachmentHeight = c.getInt("attachmentHeight"),
        attachmentLength = c.getLong("attachmentLength"),
        isSelf = c.getInt("isSelf") == 1,
        isArchived = c.getInt("isArchived") == 1,
        createTime = c.getLong("createTime")
    )
}
