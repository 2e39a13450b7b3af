package storage.prefs.model

import app.friend.data.entity.MessageEntity

/** An incoming message for its conversation, with what it adds to the unread count. */
data class ConversationEntry(val message: MessageEntity, val unreadIncrement: Int)
