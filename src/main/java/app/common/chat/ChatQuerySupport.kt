package app.common.chat

import app.chat.builder.ChatMessageBuilder
import app.chat.message.ChatMessage
import app.friend.data.dao.MessageDao
import app.friend.data.entity.MessageEntity
import app.sdk.im.api.chat.page.ChatMessagePage
import app.sdk.im.api.chat.page.MessageAnchor
import app.sdk.im.api.chat.page.PageCursor
import app.store.state.MessageStorageRegistry
import app.util.ContactHelper
import com.talrorel.core.impl.storage.chat.LDChatRepository
import storage.prefs.model.MessageWithState

/** The ready user, or null while no user scope is ready. */
fun currentUserIdOrNull(): String? = ContactHelper.currentUserId()

/**
 * What a query needs about one conversation: whose messages are outgoing, the peer's delivery
 * ([readTime]) and read ([peerReadTime]) watermarks (seqs), and where its pages come from.
 */
class ConversationContext(
    val ownerId: String,
    val readTime: Long,
    val peerReadTime: Long,
    val messageSource: ConversationMessageSource,
)

/** Pages of one user's stored messages, oldest first, by order key (and message id) or by seq. */
class ConversationMessageSource(private val repository: LDChatRepository, private val messageDao: MessageDao) {
    suspend fun loadBefore(conversationId: String, timestamp: Long, clientMsgId: String?, limit: Int): List<MessageEntity> =
        repository.pageBeforeAnchor(conversationId, timestamp, clientMsgId, limit)

    suspend fun loadAfter(conversationId: String, timestamp: Long, clientMsgId: String?, limit: Int): List<MessageEntity> =
        repository.pageAfterAnchor(conversationId, timestamp, clientMsgId, limit)

    suspend fun loadBeforeBySeq(conversationId: String, seq: Long, limit: Int): List<MessageEntity> =
        messageDao.getMessagesBeforeSeq(conversationId, seq, limit)

    suspend fun loadAfterBySeq(conversationId: String, seq: Long, limit: Int): List<MessageEntity> =
        messageDao.getMessagesAfterSeq(conversationId, seq, limit)
}

suspend fun resolveConversationContext(userId: String, conversationId: String): ConversationContext {
    val owner = MessageStorageRegistry.normalizeOwner(userId)
    val db = MessageStorageRegistry.getDatabase(owner)
    val conversation = db.conversationDao().findById(conversationId)
    return ConversationContext(
        ownerId = userId,
        readTime = conversation?.remoteDeliverySeq ?: 0L,
        peerReadTime = conversation?.remoteReadSeq ?: 0L,
        messageSource = ConversationMessageSource(MessageStorageRegistry.getChatRepository(owner), db.messageDao()),
    )
}

fun MessageEntity.toChatMessage(ownerId: String, readTime: Long, peerReadTime: Long): ChatMessage =
    ChatMessageBuilder.fromSource(this, ownerId, deliveredSeq = readTime, readSeq = peerReadTime)

fun List<MessageEntity>.toChatMessages(ownerId: String, readTime: Long, peerReadTime: Long): List<ChatMessage> =
    map { it.toChatMessage(ownerId, readTime, peerReadTime) }

fun List<MessageWithState>.toObservedMessages(userId: String): List<ChatMessage> =
    map { it.message.toChatMessage(userId, it.state?.remoteDeliverySeq ?: 0L, it.state?.remoteReadSeq ?: 0L) }

/** An older-messages page: the cursor is its oldest message; a full page may have more before it. */
fun List<ChatMessage>.toMessagePage(limit: Int): ChatMessagePage =
    ChatMessagePage(this, firstOrNull()?.toPageCursor(), size >= limit)

fun ChatMessage.toPageCursor(): PageCursor = PageCursor(seq?.takeIf { it > 0L }, orderKey, pageMessageId())

fun ChatMessage.toMessageAnchor(): MessageAnchor = MessageAnchor(seq?.takeIf { it > 0L }, orderKey, pageMessageId())

private fun ChatMessage.pageMessageId(): String = serverMsgId?.takeIf { it.isNotBlank() } ?: clientMsgId
