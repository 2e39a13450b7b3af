/*
 * Moves every message still in the sending state to failed, notifies listeners with the messages
 * read just before the update, and returns the number of rows changed.
 */
package com.talrorel.core.impl.storage.chat

import com.talrorel.core.common.chat.model.LDSendStatus

internal suspend fun LDChatRepository.failStuckSendingBody(): Int {
    val now = System.currentTimeMillis()
    // No grace period: every message still in the sending state counts as stuck.
    val upperBound = now - 0L
    // Read before failExpired runs, while these rows still hold status 1 and can be matched.
    val changedMessages = messageDao.getStaleMessages(
        sendStatus = 1,
        updatedBefore = upperBound
    )
    val affectedRows = messageDao.failExpired(
        fromStatus = 1,
        sendStatus = 3,
        transferStage = 0,
        updatedBefore = upperBound,
        errorCode = -7001,
        errorMessage = "sending interrupted",
        updatedAt = now
    )
    if (affectedRows > 0) {
        notifyMessagesSendStateChanged(
            messages = changedMessages,
            status = LDSendStatus.FAILED
        )
    }
    return affectedRows
}
