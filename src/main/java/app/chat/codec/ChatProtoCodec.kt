/*
 * Converts between the app's ChatMessageData and Mention models and the protobuf QuoteMessage and
 * ChatMessage byte forms, and the ChatProtoCodec object forwards to the top-level functions.
 * Encoding sets only non-null fields. Decoding turns blank strings and non-positive numbers back
 * into null. Media details travel in MessageExtra's sender, content, timestamp and seq slots, and
 * both directions use the same slot mapping.
 */
package app.chat.codec

import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessageType
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.payload.LDQuoteMessageState
import app.chat.data.ChatMessageData
import com.talrorel.core.common.chat.mention.Mention
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessage
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.AtUser as MentionUser
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.MessageExtra
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.QuoteMessage
import app.util.ContactHelper

/*
 * 聊天相关 protobuf 编解码工具。
 *
 * 主要负责：
 * - 引用消息（QuoteMessage）编解码
 * - @ 协议（ChatMessage.atUserList）编解码
 */

internal fun decodeQuote(payload: ByteArray?): ChatMessageData? {
    // Null or unparseable bytes yield null rather than throwing, because the parse runs inside
    // runCatching.
    if (payload == null) return null
    val quote = runCatching { QuoteMessage.parseFrom(payload) }.getOrNull()
        ?: return null
    // quoteSenderName is never carried in the blob, so it is always null here. Only a revokedFlag
    // of exactly 1 marks the quote revoked, and any other value gives NORMAL.
    return ChatMessageData(
        quoteMessageId = quote.quoteMessageId.takeIf { it.isNotBlank() },
        type = ContactHelper.toMessageType(quote.typeValue),
        quoteSenderId = quote.quoteSenderId.takeIf { it.isNotBlank() },
        quoteSenderName = null,
        quoteContent = quote.quoteContent.takeIf { it.isNotBlank() },
        quoteMediaUrl = quote.quoteMediaUrl.takeIf { it.isNotBlank() },
        quoteTimestamp = quote.quoteTimestamp.takeIf { it > 0 },
        revoked = quote.revokedFlag == 1,
        quoteMessageState = if (quote.revokedFlag == 1) {
            LDQuoteMessageState.REVOKED
        } else {
            LDQuoteMessageState.NORMAL
        },
        mediaUrl = quote.extra.senderId.takeIf { it.isNotBlank() },
        thumbnailUrl = quote.extra.senderName.takeIf { it.isNotBlank() },
        fileName = quote.extra.content.takeIf { it.isNotBlank() },
        fileSize = quote.extra.timestamp.takeIf { it > 0 },
        duration = quote.extra.seq.takeIf { it > 0 }
    )
}

internal fun encodeMessage(message: ChatMessageData): ByteArray {
    // mediaUrl goes to senderId, thumbnailUrl to senderName, fileName to content, fileSize to
    // timestamp and duration to seq. decodeQuote reads these same slots back.
    val extra = MessageExtra.newBuilder().apply {
        message.mediaUrl?.let { setSenderId(it) }
        message.thumbnailUrl?.let { setSenderName(it) }
        message.fileName?.let { setContent(it) }
        message.fileSize?.let { setTimestamp(it.toLong()) }
        message.duration?.let { setSeq(it.toLong()) }
    }.build()

    return QuoteMessage.newBuilder().apply {
        typeValue = when (message.type) {
            // UNKNOWN is sent as TEXT, so once encoded it cannot be told apart from a text
            // message.
            LDChatMessageType.TEXT, LDChatMessageType.UNKNOWN -> ChatMessageType.TEXT
            LDChatMessageType.IMAGE -> ChatMessageType.IMAGE
            LDChatMessageType.VIDEO -> ChatMessageType.VIDEO
            LDChatMessageType.FILE -> ChatMessageType.FILE
            LDChatMessageType.AUDIO -> ChatMessageType.AUDIO
            LDChatMessageType.EMOJI -> ChatMessageType.EMOJI
            LDChatMessageType.CUSTOM -> ChatMessageType.CUSTOMIZED
            LDChatMessageType.SHARE_CARD -> ChatMessageType.SHARE_CARD
        }.number
        revokedFlag = if (message.revoked) 1 else 0
        this.extra = extra
        message.quoteSenderId?.let { quoteSenderId = it }
        message.quoteContent?.let { quoteContent = it }
        message.quoteMediaUrl?.let { quoteMediaUrl = it }
        message.quoteTimestamp?.let { quoteTimestamp = it.toLong() }
        message.quoteMessageId?.let { quoteMessageId = it }
    }.build().toByteArray()
}

/**
 * Never returns null: a null or unparseable blob gives an empty list, and kept entries stay in
 * their stored order.
 */
internal fun decodeAtUsers(atUserList: ByteArray?): List<Mention> {
    if (atUserList == null) return emptyList()
    val payload = runCatching { ChatMessage.parseFrom(atUserList) }.getOrNull()
        ?: return emptyList()
    val out = ArrayList<Mention>()
    for (atUser in payload.atUserListList) {
        val uid = atUser.userId.trim()
        if (uid.isBlank()) continue
        // A blank nickname falls back to a fixed label when the user id is "-1" and to an empty
        // string otherwise. encodeAtUsers applies the same rule.
        val nick = atUser.nickname.trim().ifBlank {
            if (uid == "-1") "\u6240\u6709\u4eba" else ""
        }
        out.add(Mention(userId = uid, nickname = nick))
    }
    return out
}

/**
 * Example: [(" 42 ", " Ann "), (" ", "x")] encodes a single AtUser with userId "42" and nickname
 * "Ann", and the entry with the blank id is dropped.
 */
internal fun encodeAtUsers(mentions: List<Mention>): ByteArray? {
    if (mentions.isEmpty()) return null
    val builder = ChatMessage.newBuilder()
    for (mention in mentions) {
        val uid = mention.userId.trim()
        if (uid.isBlank()) continue
        val nick = mention.nickname.trim().ifBlank {
            if (uid == "-1") "\u6240\u6709\u4eba" else ""
        }
        val atUser = MentionUser.newBuilder().apply {
            userId = uid
            nickname = nick
        }.build()
        builder.apply {
            addAtUserList(atUser)
        }
    }
    // Null, not an empty array, also comes back when every entry was dropped, so null alone
    // signals that there are no mentions.
    if (builder.atUserListList.size <= 0) return null
    return builder.build().toByteArray()
}

/** The codec functions above under the object names their callers use. */
object ChatProtoCodec {
    /**
     * The package-qualified call reaches the top-level function. Unqualified, decodeQuote would
     * resolve to this member and call itself.
     */
    fun decodeQuote(payload: ByteArray?): ChatMessageData? = app.chat.codec.decodeQuote(payload)

    fun encodeQuote(message: ChatMessageData): ByteArray = encodeMessage(message)

    fun decodeMentions(atUserList: ByteArray?): List<Mention> = decodeAtUsers(atUserList)

    fun encodeMentions(mentions: List<Mention>): ByteArray? = encodeAtUsers(mentions)

    /** The stored quote blob of an outgoing reply (a QuoteMessage, as [decodeQuote] reads it). */
    fun encodeReply(quote: QuoteMessage): ByteArray = quote.toByteArray()

    fun encodeMessage(quote: QuoteMessage): ByteArray = quote.toByteArray()
}
