package storage.prefs.model

import app.friend.data.entity.MessageEntity
import imsdk.client.core.impl.store.db.room.entity.ConversationEntity

/** A stored message with its conversation's row (read and delivery cursors); state is null while no row exists. */
data class MessageWithState(val message: MessageEntity, val state: ConversationEntity?)
