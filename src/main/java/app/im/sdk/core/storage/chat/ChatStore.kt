/*
 * Suspend operations on stored message rows. They page one conversation before or after an order
 * key, optionally beside an anchor message, and they insert pending outgoing rows, mark failures
 * and delete messages.
 */
package app.im.sdk.core.storage.chat

import app.friend.data.entity.MessageEntity

/** The per-user message store the chat managers page, send and delete through (LDChatRepository). */
interface ChatStore {
    suspend fun pageBefore(conversationId: String, orderKey: Long, limit: Int): List<MessageEntity>
    suspend fun pageAfter(conversationId: String, orderKey: Long, limit: Int): List<MessageEntity>
    /**
     * The anchor variants take a nullable anchor message id along with the order key.
     */
    suspend fun pageBeforeAnchor(conversationId: String, orderKey: Long, anchorMessageId: String?, limit: Int): List<MessageEntity>
    suspend fun pageAfterAnchor(conversationId: String, orderKey: Long, anchorMessageId: String?, limit: Int): List<MessageEntity>
    /**
     * Looks the row up by message id alone; the error code and the error message may each be null.
     */
    suspend fun markFailedByMessageId(messageId: String, errorCode: Int?, errorMessage: String?)
    suspend fun deleteMessage(conversationId: String, messageId: String, reason: String?)
    /**
     * Mentions, quote and share card arrive as byte arrays, and seq is supplied by the caller.
     */
    suspend fun insertOutgoingPending(
        clientMsgId: String, conversationId: String, senderId: String, receiverId: String, messageType: Int, content: String,
        extra: String?, mentions: ByteArray?, quote: ByteArray?, quoteMessageId: String?, quoteState: Int, shareCard: ByteArray?,
        localPath: String?, localThumbPath: String?, mediaUrl: String?, thumbUrl: String?, width: Int?, height: Int?,
        contentType: String?, textExtra: String?, duration: Long?, fileSize: Long?, seq: Long
    )
}
