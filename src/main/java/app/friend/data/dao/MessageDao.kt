/*
 * Declares the message-table operations: inserts, send-state updates mostly keyed by client
 * message id, paging queries, lookups and a Flow of one conversation's messages.
 * ConversationMessageSource pages by seq through getMessagesBeforeSeq and getMessagesAfterSeq,
 * while its order-key paging goes through the chat repository instead. Every update takes an
 * updatedAt stamp and returns Int.
 */
package app.friend.data.dao

import app.friend.data.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

/** Room DAO over ld_message; MessageDaoImpl is its implementation. */
interface MessageDao {
    suspend fun insert(message: MessageEntity): Long
    suspend fun updateAttachmentInfo(clientMsgId: String, attachmentRemoteUrl: String?, attachmentThumbLocalUri: String?, attachmentThumbUrl: String?, attachmentWidth: Int?, attachmentHeight: Int?, totalBytes: Long?, updatedAt: Long): Int
    suspend fun updateAttachmentLocalUri(clientMsgId: String, localUri: String?, updatedAt: Long): Int
    suspend fun getExistingClientMsgIds(clientMsgIds: List<String>): List<String>
    suspend fun updateSendStatus(clientMsgId: String, sendStatus: Int, transferStage: Int, progress: Int, updatedAt: Long): Int
    /**
     * Writes the send state together with serverMsgId, seq and serverTime, each nullable, plus a
     * required ackTime; a page cursor later prefers that serverMsgId over the client id when it is
     * not blank.
     */
    suspend fun updateAck(clientMsgId: String, sendStatus: Int, transferStage: Int, progress: Int, serverMsgId: String?, seq: Long?, serverTime: Long?, ackTime: Long, updatedAt: Long): Int
    suspend fun updateFailure(clientMsgId: String, sendStatus: Int, transferStage: Int, errorCode: Int?, errorMessage: String?, updatedAt: Long): Int
    /**
     * Unlike updateFailure this is keyed by msgId instead of clientMsgId, the same split as
     * findByMsgId and findByClientMsgId.
     */
    suspend fun updateFailureByIds(msgId: String, sendStatus: Int, transferStage: Int, errorCode: Int?, errorMessage: String?, updatedAt: Long): Int
    /**
     * failExpired takes an updatedBefore cutoff and failSending does not; both take a fromStatus
     * next to the new status, stage and error.
     */
    suspend fun failExpired(fromStatus: Int, sendStatus: Int, transferStage: Int, updatedBefore: Long, errorCode: Int?, errorMessage: String?, updatedAt: Long): Int
    suspend fun failSending(fromStatus: Int, sendStatus: Int, transferStage: Int, errorCode: Int?, errorMessage: String?, updatedAt: Long): Int
    suspend fun resetToPending(clientMsgId: String, sendStatus: Int, transferStage: Int, progress: Int, updatedAt: Long): Int
    suspend fun deleteByConversation(conversationId: String): Int
    suspend fun getMessagesAfterOrderKey(conversationId: String, orderKey: Long, limit: Int): List<MessageEntity>
    suspend fun getMessagesBeforeOrderKey(conversationId: String, orderKey: Long, limit: Int): List<MessageEntity>
    suspend fun getMessagesAfterSeq(conversationId: String, seq: Long, limit: Int): List<MessageEntity>
    /**
     * The cursor variants take a localId next to the order key; the OrderKey variants take the key
     * alone.
     */
    suspend fun getMessagesAfterCursor(conversationId: String, orderKey: Long, localId: Long, limit: Int): List<MessageEntity>
    suspend fun getMessagesBeforeCursor(conversationId: String, orderKey: Long, localId: Long, limit: Int): List<MessageEntity>
    suspend fun getMessagesBeforeSeq(conversationId: String, seq: Long, limit: Int): List<MessageEntity>
    suspend fun getMessagesByStatus(sendStatus: Int): List<MessageEntity>
    suspend fun getStaleMessages(sendStatus: Int, updatedBefore: Long): List<MessageEntity>
    suspend fun findByMsgId(msgId: String): MessageEntity?
    suspend fun findByClientMsgId(clientMsgId: String): MessageEntity?
    suspend fun getLatestMessage(conversationId: String): MessageEntity?
    suspend fun getMessagesByIds(conversationId: String, msgIds: List<String>): List<MessageEntity>
    suspend fun updateQuoteState(conversationId: String, quoteMessageIds: List<String>, quoteMessageState: Int, updatedAt: Long): Int
    suspend fun softDeleteByIds(conversationId: String, msgIds: List<String>, updatedAt: Long): Int
    suspend fun insertAll(list: List<MessageEntity>): Unit
    /**
     * countNewer and getMaxSeq take selfId and the same includeArchived flag name as
     * ConversationDao.sumUnread.
     */
    suspend fun countNewer(conversationId: String, selfId: String, afterSeq: Long, includeArchived: Boolean): Int
    suspend fun getMaxSeq(conversationId: String, selfId: String, includeArchived: Boolean): Long
    fun observeMessages(conversationId: String): Flow<List<MessageEntity>>
}
