/*
 * Read side of the chat message API. Suspend calls return a single page, window or search result,
 * while the two observeMessages overloads return Flows that keep emitting.
 */
package app.chat.api

import app.chat.message.ChatMessage
import app.sdk.im.api.chat.page.ChatMessagePage
import app.sdk.im.api.chat.page.MessageAnchor
import app.sdk.im.api.chat.page.MessageSearchResult
import app.sdk.im.api.chat.page.MessageWindow
import app.sdk.im.api.chat.page.PageCursor
import app.sdk.im.api.chat.target.MessageTarget
import kotlinx.coroutines.flow.Flow

/** Reads of the current user's stored messages. */
interface ChatMessageQueryService {
    suspend fun loadPage(target: MessageTarget, limit: Int): ChatMessagePage

    fun observeMessages(target: MessageTarget): Flow<List<ChatMessage>>

    fun observeMessages(conversationId: String): Flow<List<ChatMessage>>

    suspend fun findLocalMessage(conversationId: String): ChatMessage?

    suspend fun findLocalMessages(messageIds: List<String>): List<ChatMessage>

    suspend fun loadLatestPage(conversationId: String, limit: Int): ChatMessagePage

    /**
     * Backward paging continues from a PageCursor, while loadPageAfter starts from a MessageAnchor
     * instead.
     */
    suspend fun loadPageBefore(target: MessageTarget, cursor: PageCursor, limit: Int): ChatMessagePage

    suspend fun loadPageAfter(target: MessageTarget, anchor: MessageAnchor, limit: Int): ChatMessagePage

    /**
     * beforeCount and afterCount are sized separately around the given message id.
     */
    suspend fun loadWindow(messageId: String, beforeCount: Int, afterCount: Int): MessageWindow

    suspend fun searchLocalTextMessages(keyword: String): List<MessageSearchResult>
}
