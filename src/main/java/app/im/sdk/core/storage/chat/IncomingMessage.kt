package app.im.sdk.core.storage.chat

import app.friend.data.entity.MessageEntity

/** An incoming chat message mapped to its row; countsUnread when it raises the conversation's unread count. */
data class IncomingMessage(val index: Int, val message: MessageEntity, val countsUnread: Boolean)
