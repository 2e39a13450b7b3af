package common.im.api.chat.runtime.event

import app.chat.message.ChatMessage

/** A change between two snapshots of a message list. */
sealed interface ChatRuntimeEvent

data class MessageAdded(val message: ChatMessage) : ChatRuntimeEvent

data class MessageUpdated(val message: ChatMessage) : ChatRuntimeEvent

data class MessageRemoved(val message: ChatMessage) : ChatRuntimeEvent
