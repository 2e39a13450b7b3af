package com.miveza.mh.im

import core.im.chat.data.ImCache

/** One message row of the IM screens. */
data class ImMessageViewState(
    val messageId: String,
    val conversationId: String,
    val senderId: String,
    val receiverId: String,
    val isOutgoing: Boolean,
    val messageContent: String,
    val messageType: String,
    val sendStatus: String,
    val readState: String,
    val timestampMs: Long,
    val orderKey: Long,
    val seq: Long?,
) {
    val isSelf: Boolean get() = isOutgoing

    /** The sender's business nickname when known, else its IM id. */
    val nickname: String get() = ImCache.userOf(senderId)?.nickname?.takeIf { it.isNotEmpty() } ?: senderId

    val text: String get() = messageContent
}
