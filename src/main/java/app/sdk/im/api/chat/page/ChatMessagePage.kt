package app.sdk.im.api.chat.page

import app.chat.message.ChatMessage

data class ChatMessagePage(val messages: List<ChatMessage>, val nextCursor: PageCursor?, val hasMore: Boolean)

/** Position to page before: seq when known, else the order key (timestamp) and message id. */
data class PageCursor(val seq: Long?, val timestamp: Long, val messageId: String?)

/** Position to page after, with the same keys as [PageCursor]. */
data class MessageAnchor(val seq: Long?, val timestamp: Long, val messageId: String?)

data class MessageWindow(
    val messages: List<ChatMessage>,
    val firstAnchor: MessageAnchor?,
    val hasMoreBefore: Boolean,
    val lastAnchor: MessageAnchor?,
    val hasMoreAfter: Boolean,
)

data class MessageSearchResult(val conversationId: String, val matchCount: Int, val message: ChatMessage)
