package app.util

import app.store.state.MessageStorageRegistry
import com.talrorel.core.impl.chat.runtime.LDChatStateSyncCoordinator
import com.talrorel.core.impl.contact.LDContactRepository
import com.talrorel.core.impl.network.LDSdkNetworkApiImpl
import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import com.talrorel.core.impl.storage.chat.LDChatRepository
import app.chat.data.ChatMessageData
import app.client.data.local.store.friend.model.FriendRecord
import app.chat.message.ChatMessage
import app.helper.chat.toQuoteInfo
import app.im.client.core.protocol.model.ProtocolEnvelope
import app.support.mapping.decodeEnvelope
import app.chat.message.LDTextMessage
import app.sdk.common.api.presence.ScopeStatus
import app.sdk.core.api.model.contact.FriendContext
import app.sdk.core.api.model.contact.FriendProfile
import app.session.state.SdkSessionState
import app.transfer.upload.state.OnlineScope
import app.transfer.upload.result.toResult
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.google.gson.JsonElement
import shared.sdk.core.api.model.ConversationInfo
import shared.sdk.core.api.model.ConversationModel
import com.google.gson.JsonParser

/**
 * Shared text, id and session helpers used across the SDK (one object for every ContactHelper import).
 */
object ContactHelper {
    /** Trimmed text, or null when blank. */
    fun normalize(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    fun normalizeMessage(value: String?): String? = normalize(value)

    fun cleanMessage(value: String?): String? = normalize(value)

    fun defaultText(value: String?): String? = normalize(value)

    fun wrapValue(value: String?): String? = normalize(value)

    fun normalizeId(id: String?): String? = normalize(id)

    /** Trimmed, non-blank ids in their first-seen order, without duplicates. */
    fun normalizeIds(ids: List<String>): List<String> = ids.mapNotNull(::normalizeId).distinct()

    fun parseJson(raw: String): JsonElement = JsonParser.parseString(raw)

    fun parseElement(raw: String): JsonElement = parseJson(raw)

    /** The ready (logged-in) SDK user, or null before login completes. */
    fun currentUserId(): String? = SdkSessionState.currentUserId()

    fun readyUserId(): String? = currentUserId()

    fun currentOwner(): String? = currentUserId()

    fun currentSdkUserId(): String? = currentUserId()

    fun currentUser(): String? = currentUserId()

    /** The SDK message type of a protocol message-type number; CUSTOMIZED and PASSTHROUGH are CUSTOM. */
    fun toMessageType(value: Int): LDChatMessageType = when (value) {
        Chat.ChatMessageType.TEXT_VALUE -> LDChatMessageType.TEXT
        Chat.ChatMessageType.EMOJI_VALUE -> LDChatMessageType.EMOJI
        Chat.ChatMessageType.IMAGE_VALUE -> LDChatMessageType.IMAGE
        Chat.ChatMessageType.AUDIO_VALUE -> LDChatMessageType.AUDIO
        Chat.ChatMessageType.VIDEO_VALUE -> LDChatMessageType.VIDEO
        Chat.ChatMessageType.FILE_VALUE -> LDChatMessageType.FILE
        Chat.ChatMessageType.SHARE_CARD_VALUE -> LDChatMessageType.SHARE_CARD
        Chat.ChatMessageType.CUSTOMIZED_VALUE, Chat.ChatMessageType.PASSTHROUGH_VALUE -> LDChatMessageType.CUSTOM
        else -> LDChatMessageType.UNKNOWN
    }

    /** The one-line preview of a message: the text itself, or a bracketed label per type. */
    fun summaryOf(message: ChatMessage): String = when (message) {
        is LDTextMessage -> message.text.trim().ifEmpty { "[文本消息]" }
        else -> when (message.messageType) {
            LDChatMessageType.TEXT -> "[文本消息]"
            LDChatMessageType.IMAGE -> "[图片]"
            LDChatMessageType.VIDEO -> "[视频]"
            LDChatMessageType.AUDIO -> "[语音]"
            LDChatMessageType.FILE -> "[文件]"
            LDChatMessageType.EMOJI -> "[表情]"
            LDChatMessageType.SHARE_CARD -> "[分享]"
            LDChatMessageType.CUSTOM -> "[自定义消息]"
            LDChatMessageType.UNKNOWN -> "[未知消息]"
        }
    }

    fun toPreview(message: ChatMessage): String = summaryOf(message)

    fun describeMessage(message: ChatMessage): String = summaryOf(message)

    /** Changes whenever any field of the message changes (the data classes' toString covers them all). */
    fun fingerprint(message: ChatMessage): String = message.toString()

    /** A pass-through chat message: delivered to listeners at once, never stored. */
    fun isPassThrough(message: IMProtocol.IMMessage): Boolean =
        message.hasChatMessage() && message.chatMessage.messageType == Chat.ChatMessageType.PASSTHROUGH_VALUE

    /** History keeps no pass-through messages. */
    fun shouldSkip(message: IMProtocol.IMMessage): Boolean = isPassThrough(message)

    /** The quote snapshot of a reply, merged over [existing]. */
    fun quoteSourceOf(quote: Chat.ReplyMessage, existing: ChatMessageData?): ChatMessageData = quote.toQuoteInfo(existing)

    /** The protocol envelope of a frame, or null when the bytes are no IMMessage. */
    fun parseEnvelope(bytes: ByteArray): ProtocolEnvelope? = decodeEnvelope(bytes)

    /** The presence store's key of a scope. */
    fun normalizeScope(scope: OnlineScope): String = scope.backendValue()

    /** The status with a trimmed user id, or null when the id is blank. */
    fun normalizeStatus(status: ScopeStatus): ScopeStatus? =
        status.copy(userId = status.userId.trim()).takeIf { it.userId.isNotEmpty() }

    fun toFriendContext(record: FriendRecord): FriendContext =
        FriendContext(record.friendId, record.remark, record.status, record.isBlocked, record.isDeleted)

    /** The relation (or a bare context for [userId]) with the cached [profile] attached. */
    fun buildFriendContext(userId: String, relationFriend: FriendContext?, profile: FriendProfile?): FriendContext =
        (relationFriend ?: FriendContext(userId)).copy(profile = profile)

    /** The friend's relation, which carries its remark, for [buildFriendContext]. */
    fun friendRemark(record: FriendRecord): FriendContext = toFriendContext(record)

    fun isBlocked(record: FriendRecord): Boolean = record.isBlocked

    fun toConversationInfo(model: ConversationModel): ConversationInfo =
        ConversationInfo(model.conversationId, model.targetId, model.unreadCount, model.lastOrderKey)

    internal fun repositoryFor(userId: String): LDContactRepository = MessageStorageRegistry.getOrCreateBundle(userId).contactRepository
    internal fun conversationRepository(userId: String): LDConversationRepository = MessageStorageRegistry.getOrCreateBundle(userId).conversationRepository
    /** Clears the conversation's unread count, moves its local read mark to the latest seq and tells the server (a read receipt). */
    internal suspend fun markRead(conversationRepository: LDConversationRepository, conversationId: String) {
        val dao = conversationRepository.conversationDao
        val current = dao.findById(conversationId.trim()) ?: return
        val now = System.currentTimeMillis()
        dao.upsert(current.copy(unreadCount = 0, localReadSeq = current.latestSeq, localReadTime = now, updatedAt = now))
        LDChatStateSyncCoordinator.syncReadState(current.conversationId, current.latestSeq, "mark_read")
    }
    internal suspend fun markReadInRepository(repository: LDConversationRepository, conversationId: String) = markRead(repository, conversationId)
    /**
     * Deletes the messages on the server (which tells this user's other sessions, MESSAGE_DELETE), then from this user's
     * store with [phase] as reason; a refused request throws and leaves the store as it was.
     */
    internal suspend fun deleteMessagesOnServer(scopedUserId: String, conversationId: String, messages: List<String>, chatRepository: LDChatRepository, phase: String) {
        LDSdkNetworkApiImpl.chatApi.deleteMessages(conversationId, messages).toResult().getOrThrow()
        chatRepository.deleteMessages(conversationId, messages, phase)
    }
}
