package app.chat.builder

import app.chat.codec.ChatProtoCodec
import app.chat.codec.MediaInfoParser
import app.chat.data.ChatMessageData
import com.talrorel.core.common.chat.mention.Mention
import app.chat.message.ChatMessage
import app.chat.message.CustomMessage
import app.chat.message.EmojiMessage
import app.chat.message.FileMessage
import app.chat.message.ImageMessage
import app.chat.message.LDAudioMessage
import app.chat.message.ShareCardMessage
import app.chat.message.TextMessage
import app.chat.message.UnknownMessage
import app.chat.message.VideoMessage
import app.db.entity.MessageEntity
import app.media.MediaUrlResolver
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState
import com.talrorel.core.common.chat.payload.LDQuoteMessageState
import com.talrorel.core.common.chat.payload.LDShareCardPayload
import com.talrorel.core.common.chat.payload.LDShareCardType
import com.talrorel.core.impl.media.LDMediaUrlScene
import com.talrorel.core.impl.media.LDMediaUrlType
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ShareCard as CardMessage

/**
 * Maps stored MessageEntity rows to the typed ChatMessage subclass that matches their message
 * type.
 */
object ChatMessageBuilder {
    /**
     * The ownerUserId decides direction. The deliveredSeq and readSeq values are watermarks
     * compared against the message seq to derive the read state.
     */
    fun fromSource(source: MessageEntity, ownerUserId: String, deliveredSeq: Long, readSeq: Long): ChatMessage {
        val messageType = toChatMessageType(source.messageType)
        val isOutgoing = source.senderId == ownerUserId
        // Any status code outside 0 to 4 falls back to PENDING rather than FAILED.
        val sendStatus =
            when (source.sendStatusCode) {
                0 -> LDSendStatus.PENDING
                1 -> LDSendStatus.SENDING
                2 -> LDSendStatus.SENT
                3 -> LDSendStatus.FAILED
                4 -> LDSendStatus.CANCELED
                else -> LDSendStatus.PENDING
            }
        // A local copy lets the null check below smart-cast seq for the comparisons.
        val seq = source.seq
        // Read receipts only apply to outgoing messages that were sent.
        val readState =
            when {
                source.senderId != ownerUserId -> LDSingleChatReadState.UNKNOWN
                source.sendStatusCode != 2 -> LDSingleChatReadState.UNKNOWN
                seq == null -> LDSingleChatReadState.UNKNOWN
                // READ is tested before DELIVERED. With readSeq 10 and deliveredSeq 15, seq 8 is
                // READ, seq 12 is DELIVERED and seq 20 is UNKNOWN.
                seq <= readSeq -> LDSingleChatReadState.READ
                seq <= deliveredSeq -> LDSingleChatReadState.DELIVERED
                else -> LDSingleChatReadState.UNKNOWN
            }
        return createMessage(
            clientMsgId = source.clientMsgId,
            serverMsgId = source.serverMsgId,
            conversationId = source.conversationId,
            senderId = source.senderId,
            receiverId = source.receiverId,
            seq = source.seq,
            isOutgoing = isOutgoing,
            sendStatus = sendStatus,
            readState = readState,
            messageType = messageType,
            content = source.content,
            attachmentUrl = mediaUrl(source.attachmentUrl, messageType, LDMediaUrlScene.Main),
            attachmentRawUrl = source.attachmentUrl.nullIfBlank(),
            attachmentThumbUrl = mediaUrl(source.attachmentThumbUrl, messageType, LDMediaUrlScene.Thumb),
            attachmentThumbRawUrl = source.attachmentThumbUrl.nullIfBlank(),
            attachmentLocalUri = source.attachmentLocalUri,
            attachmentThumbLocalUri = source.attachmentThumbLocalUri,
            attachmentMimeType = source.mimeType,
            attachmentFileName = source.fileName,
            attachmentSizeBytes = source.sizeBytes,
            attachmentWidth = source.width,
            attachmentHeight = source.height,
            attachmentDurationSec = source.duration,
            quote =
                ChatProtoCodec
                    .decodeQuote(source.quoteBytes)
                    ?.let { quote ->
                        val quoteMessageId = source.quoteText?.takeIf { it.isNotBlank() } ?: quote.messageId
                        // The stored state code wins when it is 1 or 2. The decoded quote's
                        // revoked flag can only turn NORMAL into REVOKED, never change DELETED.
                        val quoteState =
                            when (source.quoteStateCode) {
                                1 -> LDQuoteMessageState.DELETED
                                2 -> LDQuoteMessageState.REVOKED
                                else -> LDQuoteMessageState.NORMAL
                            }.let { state ->
                                if (state == LDQuoteMessageState.NORMAL) {
                                    if (quote.isRevoked) {
                                        LDQuoteMessageState.REVOKED
                                    } else {
                                        LDQuoteMessageState.NORMAL
                                    }
                                } else {
                                    state
                                }
                            }
                        // A non-blank quoteText replaces the decoded messageId. Quote URLs are
                        // then resolved using the quote's own message type, not the outer one.
                        quote
                            .copy(messageId = quoteMessageId, quoteState = quoteState)
                            .withMediaUrls()
                    },
            sharePayload =
                source.cardPayloadBytes
                    ?.let { bytes -> runCatching { CardMessage.parseFrom(bytes) }.getOrNull() }
                    ?.let { card ->
                        if (card.cardType == 1) return@let null
                        // Every card that reaches this point is built as a User card. Type 1 was
                        // already dropped, and bytes that fail to parse yield no payload.
                        val cardType = LDShareCardType.User
                        // A zero or negative userId drops the whole payload.
                        val id = card.userId.takeIf { it > 0 }?.toString() ?: return@let null
                        // The title falls back from nickname to the message content, then to an
                        // empty string.
                        val title = card.nickname.takeIf { it.isNotBlank() } ?: source.content.takeIf { it.isNotBlank() }.orEmpty()
                        LDShareCardPayload(
                            cardType = cardType,
                            id = id,
                            title = title,
                            content = card.content,
                            avatar = card.avatar,
                        )
                    },
            customType = source.mimeType,
            customHeight = MediaInfoParser.parse(source.mediaInfo).height,
            customExt = source.mediaInfo.nullIfBlank(),
            serverTime = source.serverTime,
            localTime = source.localTime,
            orderKey = source.orderKey,
            mentions = ChatProtoCodec.decodeMentions(source.atUsers),
            isArchived = source.isArchived,
        )
    }

    /**
     * Each subclass receives only the fields it holds. customExt becomes compatTypeVersion for
     * every type except CUSTOM, which keeps it as customExt.
     */
    fun createMessage(
        clientMsgId: String,
        serverMsgId: String,
        conversationId: String,
        senderId: String,
        receiverId: String,
        seq: Long?,
        content: String,
        messageType: LDChatMessageType,
        isOutgoing: Boolean,
        sendStatus: LDSendStatus,
        readState: LDSingleChatReadState,
        attachmentUrl: String?,
        attachmentRawUrl: String?,
        attachmentThumbUrl: String?,
        attachmentThumbRawUrl: String?,
        attachmentLocalUri: String?,
        attachmentThumbLocalUri: String?,
        attachmentMimeType: String?,
        attachmentFileName: String?,
        attachmentSizeBytes: Long?,
        attachmentWidth: Int?,
        attachmentHeight: Int?,
        attachmentDurationSec: Long?,
        quote: ChatMessageData?,
        sharePayload: LDShareCardPayload?,
        customType: String?,
        customHeight: Int?,
        customExt: String?,
        serverTime: Long?,
        localTime: Long,
        orderKey: Long,
        mentions: List<Mention>,
        isArchived: Boolean,
    ): ChatMessage =
        when (messageType) {
            LDChatMessageType.TEXT ->
                TextMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    content = content,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    compatTypeVersion = customExt,
                )

            LDChatMessageType.EMOJI ->
                EmojiMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    content = content,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    compatTypeVersion = customExt,
                )

            LDChatMessageType.IMAGE ->
                ImageMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    url = attachmentUrl,
                    rawUrl = attachmentRawUrl,
                    thumbUrl = attachmentThumbUrl,
                    thumbRawUrl = attachmentThumbRawUrl,
                    localUri = attachmentLocalUri,
                    thumbLocalUri = attachmentThumbLocalUri,
                    mimeType = attachmentMimeType,
                    fileName = attachmentFileName,
                    sizeBytes = attachmentSizeBytes,
                    width = attachmentWidth,
                    height = attachmentHeight,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    compatTypeVersion = customExt,
                )

            // Audio carries a duration but no size, dimensions or thumbnail fields.
            LDChatMessageType.AUDIO ->
                LDAudioMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    url = attachmentUrl,
                    rawUrl = attachmentRawUrl,
                    localUri = attachmentLocalUri,
                    mimeType = attachmentMimeType,
                    fileName = attachmentFileName,
                    durationSec = attachmentDurationSec,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    compatTypeVersion = customExt,
                )

            LDChatMessageType.VIDEO ->
                VideoMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    url = attachmentUrl,
                    rawUrl = attachmentRawUrl,
                    thumbUrl = attachmentThumbUrl,
                    thumbRawUrl = attachmentThumbRawUrl,
                    localUri = attachmentLocalUri,
                    thumbLocalUri = attachmentThumbLocalUri,
                    mimeType = attachmentMimeType,
                    fileName = attachmentFileName,
                    sizeBytes = attachmentSizeBytes,
                    width = attachmentWidth,
                    height = attachmentHeight,
                    durationSec = attachmentDurationSec,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    compatTypeVersion = customExt,
                )

            // File keeps content and size but has no thumbnail, dimensions or duration.
            LDChatMessageType.FILE ->
                FileMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    content = content,
                    url = attachmentUrl,
                    rawUrl = attachmentRawUrl,
                    localUri = attachmentLocalUri,
                    mimeType = attachmentMimeType,
                    fileName = attachmentFileName,
                    sizeBytes = attachmentSizeBytes,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    compatTypeVersion = customExt,
                )

            // A SHARE_CARD without a payload becomes an UnknownMessage, so a ShareCardMessage
            // always has a payload.
            LDChatMessageType.SHARE_CARD ->
                sharePayload?.let {
                    ShareCardMessage(
                        clientMsgId = clientMsgId,
                        serverMsgId = serverMsgId,
                        conversationId = conversationId,
                        senderId = senderId,
                        receiverId = receiverId,
                        seq = seq,
                        isOutgoing = isOutgoing,
                        sendStatus = sendStatus,
                        readState = readState,
                        content = content,
                        sharePayload = it,
                        mentions = mentions,
                        quote = quote,
                        serverTime = serverTime,
                        localTime = localTime,
                        orderKey = orderKey,
                        isArchived = isArchived,
                        compatTypeVersion = customExt,
                    )
                } ?: UnknownMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    content = content,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    compatTypeVersion = customExt,
                )

            // Only CUSTOM gets customType and customHeight, and it has no compatTypeVersion.
            LDChatMessageType.CUSTOM ->
                CustomMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    content = content,
                    customType = customType,
                    customHeight = customHeight,
                    customExt = customExt,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                )

            LDChatMessageType.UNKNOWN ->
                UnknownMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    content = content,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    compatTypeVersion = customExt,
                )
        }

    /**
     * The result parameter is the raw URL handed to the resolver. AUDIO and FILE both resolve as
     * File, and every type other than IMAGE, VIDEO, AUDIO and FILE resolves as Unknown. The scene
     * defaults to Main.
     */
    fun mediaUrl(
        result: String?,
        messageType: LDChatMessageType,
        scene: LDMediaUrlScene? = LDMediaUrlScene.Main,
    ): String? =
        MediaUrlResolver.resolve(
            rawUrl = result,
            type =
                when (messageType) {
                    LDChatMessageType.IMAGE -> LDMediaUrlType.Image
                    LDChatMessageType.VIDEO -> LDMediaUrlType.Video
                    LDChatMessageType.AUDIO, LDChatMessageType.FILE -> LDMediaUrlType.File
                    else -> LDMediaUrlType.Unknown
                },
            scene = scene,
        )

    /**
     * Resolves a quoted message's Main and Thumb URLs with its own messageType, matching how the
     * outer message's attachment URLs are built.
     */
    fun ChatMessageData.withMediaUrls(): ChatMessageData =
        copy(
            attachmentUrl = mediaUrl(attachmentUrl, messageType, LDMediaUrlScene.Main),
            attachmentThumbUrl = mediaUrl(attachmentThumbUrl, messageType, LDMediaUrlScene.Thumb),
        )

    /**
     * Empty and whitespace-only strings become null, so raw URL fields are never blank.
     */
    fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }

    /**
     * CUSTOMIZED and PASSTHROUGH both map to CUSTOM. Any other value, including types added later
     * to the protocol, maps to UNKNOWN.
     */
    fun toChatMessageType(value: Int): LDChatMessageType =
        when (value) {
            Chat.ChatMessageType.TEXT_VALUE -> LDChatMessageType.TEXT
            Chat.ChatMessageType.EMOJI_VALUE -> LDChatMessageType.EMOJI
            Chat.ChatMessageType.IMAGE_VALUE -> LDChatMessageType.IMAGE
            Chat.ChatMessageType.AUDIO_VALUE -> LDChatMessageType.AUDIO
            Chat.ChatMessageType.VIDEO_VALUE -> LDChatMessageType.VIDEO
            Chat.ChatMessageType.FILE_VALUE -> LDChatMessageType.FILE
            Chat.ChatMessageType.SHARE_CARD_VALUE -> LDChatMessageType.SHARE_CARD
            Chat.ChatMessageType.CUSTOMIZED_VALUE -> LDChatMessageType.CUSTOM
            Chat.ChatMessageType.PASSTHROUGH_VALUE -> LDChatMessageType.CUSTOM
            else -> LDChatMessageType.UNKNOWN
        }
}
