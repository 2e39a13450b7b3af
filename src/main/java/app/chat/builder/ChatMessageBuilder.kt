/*
 * Converts a stored MessageEntity row into the matching ChatMessage subclass for display.
 * fromSource turns the row's integer codes for message type, send status and quote state into
 * enums. It derives a read state by comparing the message's seq with the caller's delivered and
 * read sequence thresholds, and resolves attachment and quote media paths into URLs through
 * MediaUrlResolver. It also decodes the quote, share-card and mention bytes, then passes every
 * field to createMessage, which picks the concrete class by message type. The object keeps no
 * fields of its own, so each call depends only on its arguments.
 */
package app.chat.builder

import app.chat.codec.ChatProtoCodec
import app.chat.codec.MediaInfoParser
import app.chat.data.ChatMessageData
import app.chat.message.ChatMessage
import app.chat.message.CustomMessage
import app.chat.message.EmojiMessage
import app.chat.message.FileMessage
import app.chat.message.LDImageMessage
import app.chat.message.LDAudioMessage
import app.chat.message.LDShareCardMessage
import app.chat.message.LDTextMessage
import app.chat.message.LDUnknownMessage
import app.chat.message.LDVideoMessage
import app.friend.data.entity.MessageEntity
import app.media.MediaUrlResolver
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import com.talrorel.core.common.chat.mention.Mention
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.model.LDSendStatus
import com.talrorel.core.common.chat.model.LDSingleChatReadState
import com.talrorel.core.common.chat.payload.LDQuoteMessageState
import com.talrorel.core.common.chat.payload.LDShareCardPayload
import com.talrorel.core.common.chat.payload.LDShareCardType
import com.talrorel.core.impl.media.LDMediaUrlScene
import com.talrorel.core.impl.media.LDMediaUrlType
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ShareCard as CardMessage

object ChatMessageBuilder {
    /**
     * ownerUserId decides which messages are outgoing. deliveredSeq and readSeq are only compared
     * against the message's seq to choose a read state; neither is stored on the result.
     */
    fun fromSource(source: MessageEntity, ownerUserId: String, deliveredSeq: Long, readSeq: Long): ChatMessage {
        val messageType = toChatMessageType(source.messageType)
        // This is a plain string comparison, so the owner id must use the same format as the
        // stored senderId, or every message is treated as incoming.
        val isOutgoing = source.senderId == ownerUserId
        // The stored codes 0 to 4 map one to one onto the enum. Any other code falls back to
        // PENDING, the same result as code 0.
        val sendStatus =
            when (source.sendStatus) {
                0 -> LDSendStatus.PENDING
                1 -> LDSendStatus.SENDING
                2 -> LDSendStatus.SENT
                3 -> LDSendStatus.FAILED
                4 -> LDSendStatus.CANCELED
                else -> LDSendStatus.PENDING
            }
        val seq = source.seq
        // Read receipts only apply to outgoing messages that were sent.
        val readState =
            when {
                source.senderId != ownerUserId -> LDSingleChatReadState.UNKNOWN
                source.sendStatus != 2 -> LDSingleChatReadState.UNKNOWN
                // A message without a seq cannot be placed against either threshold, so it stays
                // UNKNOWN even when sent.
                seq == null -> LDSingleChatReadState.UNKNOWN
                seq <= readSeq -> LDSingleChatReadState.READ
                seq <= deliveredSeq -> LDSingleChatReadState.DELIVERED
                else -> LDSingleChatReadState.UNKNOWN
            }
        // Each attachment and thumbnail is passed twice: once resolved to a URL and once as the
        // raw stored path, with blank raw paths turned into null. The quote's id comes from the
        // entity unless that is null or blank, then from the decoded quote bytes. If decodeQuote
        // returns null, the quote is null. customType reuses the row's mimeType, and customHeight
        // comes from parsing payloadJson.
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
            attachmentUrl = mediaUrl(source.attachmentRemoteUrl, messageType, LDMediaUrlScene.Main),
            attachmentRawUrl = source.attachmentRemoteUrl.nullIfBlank(),
            attachmentThumbUrl = mediaUrl(source.attachmentThumbUrl, messageType, LDMediaUrlScene.Preview),
            attachmentThumbRawUrl = source.attachmentThumbUrl.nullIfBlank(),
            attachmentLocalUri = source.attachmentLocalUri,
            attachmentThumbLocalUri = source.attachmentThumbLocalUri,
            attachmentMimeType = source.mimeType,
            attachmentFileName = source.fileName,
            attachmentSizeBytes = source.totalBytes,
            attachmentWidth = source.attachmentWidth,
            attachmentHeight = source.attachmentHeight,
            attachmentDurationSec = source.durationSec,
            quote =
                ChatProtoCodec
                    .decodeQuote(source.quoteMessageBytes)
                    ?.let { quote ->
                        val quoteMessageId = source.quoteMessageId?.takeIf { it.isNotBlank() } ?: quote.quoteMessageId
                        // The stored code 1 means DELETED and 2 means REVOKED; any other code is
                        // NORMAL. Only a NORMAL stored state can be overridden: it becomes REVOKED
                        // when the decoded quote carries the revoked flag. A stored DELETED or
                        // REVOKED wins over the flag.
                        val quoteState =
                            when (source.quoteMessageState) {
                                1 -> LDQuoteMessageState.DELETED
                                2 -> LDQuoteMessageState.REVOKED
                                else -> LDQuoteMessageState.NORMAL
                            }.let { state ->
                                if (state == LDQuoteMessageState.NORMAL) {
                                    if (quote.revoked) {
                                        LDQuoteMessageState.REVOKED
                                    } else {
                                        LDQuoteMessageState.NORMAL
                                    }
                                } else {
                                    state
                                }
                            }
                        // The quote's own media and thumbnail paths are resolved the same way as
                        // the main attachment, using the quote's own type.
                        quote
                            .copy(quoteMessageId = quoteMessageId, quoteMessageState = quoteState)
                            .withMediaUrls()
                    },
            sharePayload =
                source.shareCardMessageBytes
                    ?.let { bytes -> runCatching { CardMessage.parseFrom(bytes) }.getOrNull() }
                    ?.let { card ->
                        if (card.cardType == 1) return@let null
                        // Reaching this point means the share-card bytes parsed and cardType was
                        // not 1. A parse failure, null bytes or cardType 1 all leave sharePayload
                        // null. Every card that passes is built as a User card.
                        val cardType = LDShareCardType.User
                        // The card id must come from a positive userId. A userId of 0 or below
                        // drops the whole payload, which makes createMessage return
                        // LDUnknownMessage for a SHARE_CARD message.
                        val id = card.userId.takeIf { it > 0 }?.toString() ?: return@let null
                        // The title uses the card's nickname, then the entity's content if the
                        // nickname is blank, and otherwise an empty string. It never ends up null.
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
            customHeight = MediaInfoParser.parse(source.payloadJson).height,
            customExt = source.payloadJson.nullIfBlank(),
            serverTime = source.serverTime,
            localTime = source.localTime,
            orderKey = source.orderKey,
            mentions = ChatProtoCodec.decodeMentions(source.atUserBytes),
            isArchived = source.isArchived,
        )
    }

    /**
     * The when has no else branch, so it must cover every LDChatMessageType value; adding a value
     * requires a new branch here. Each subclass receives only the fields it takes, and the
     * remaining arguments are ignored for that type. customExt is passed to every subclass as
     * extra.
     */
    fun createMessage(
        clientMsgId: String,
        serverMsgId: String?,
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
            // The shared content string becomes the message text; no attachment fields are used.
            LDChatMessageType.TEXT ->
                LDTextMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    text = content,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    extra = customExt,
                )

            // Emoji messages keep content as-is and take no attachment fields.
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
                    extra = customExt,
                )

            // Images take the thumbnail, size and dimensions, but no duration.
            LDChatMessageType.IMAGE ->
                LDImageMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    attachmentUrl = attachmentUrl,
                    attachmentRawUrl = attachmentRawUrl,
                    attachmentThumbUrl = attachmentThumbUrl,
                    attachmentThumbRawUrl = attachmentThumbRawUrl,
                    attachmentLocalUri = attachmentLocalUri,
                    attachmentThumbLocalUri = attachmentThumbLocalUri,
                    attachmentMimeType = attachmentMimeType,
                    attachmentFileName = attachmentFileName,
                    attachmentSizeBytes = attachmentSizeBytes,
                    attachmentWidth = attachmentWidth,
                    attachmentHeight = attachmentHeight,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    extra = customExt,
                )

            // Audio takes no thumbnail, size, width or height; duration is kept.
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
                    attachmentUrl = attachmentUrl,
                    attachmentRawUrl = attachmentRawUrl,
                    attachmentLocalUri = attachmentLocalUri,
                    attachmentMimeType = attachmentMimeType,
                    attachmentFileName = attachmentFileName,
                    attachmentDurationSec = attachmentDurationSec,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    extra = customExt,
                )

            // Video is the only branch that takes every attachment field, including duration.
            LDChatMessageType.VIDEO ->
                LDVideoMessage(
                    clientMsgId = clientMsgId,
                    serverMsgId = serverMsgId,
                    conversationId = conversationId,
                    senderId = senderId,
                    receiverId = receiverId,
                    seq = seq,
                    isOutgoing = isOutgoing,
                    sendStatus = sendStatus,
                    readState = readState,
                    attachmentUrl = attachmentUrl,
                    attachmentRawUrl = attachmentRawUrl,
                    attachmentThumbUrl = attachmentThumbUrl,
                    attachmentThumbRawUrl = attachmentThumbRawUrl,
                    attachmentLocalUri = attachmentLocalUri,
                    attachmentThumbLocalUri = attachmentThumbLocalUri,
                    attachmentMimeType = attachmentMimeType,
                    attachmentFileName = attachmentFileName,
                    attachmentSizeBytes = attachmentSizeBytes,
                    attachmentWidth = attachmentWidth,
                    attachmentHeight = attachmentHeight,
                    attachmentDurationSec = attachmentDurationSec,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    extra = customExt,
                )

            // Files keep content and the main attachment fields, without thumbnail, dimensions or
            // duration.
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
                    attachmentUrl = attachmentUrl,
                    attachmentRawUrl = attachmentRawUrl,
                    attachmentLocalUri = attachmentLocalUri,
                    attachmentMimeType = attachmentMimeType,
                    attachmentFileName = attachmentFileName,
                    attachmentSizeBytes = attachmentSizeBytes,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                    extra = customExt,
                )

            // With no payload, the message falls back to LDUnknownMessage with the same ids,
            // content and quote, so it is still shown rather than dropped.
            LDChatMessageType.SHARE_CARD ->
                sharePayload?.let {
                    LDShareCardMessage(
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
                        payload = it,
                        mentions = mentions,
                        quote = quote,
                        serverTime = serverTime,
                        localTime = localTime,
                        orderKey = orderKey,
                        isArchived = isArchived,
                        extra = customExt,
                    )
                } ?: LDUnknownMessage(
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
                    extra = customExt,
                )

            // Custom messages take type and height, which come from mimeType and payloadJson when
            // called from fromSource.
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
                    type = customType,
                    height = customHeight,
                    extra = customExt,
                    mentions = mentions,
                    quote = quote,
                    serverTime = serverTime,
                    localTime = localTime,
                    orderKey = orderKey,
                    isArchived = isArchived,
                )

            // Unrecognised wire types reach this branch through toChatMessageType.
            LDChatMessageType.UNKNOWN ->
                LDUnknownMessage(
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
                    extra = customExt,
                )
        }

    /**
     * The path to resolve arrives in the parameter named result. Image maps to IMAGE and video to
     * VIDEO. Audio and file share FILE, and every other type, text included, maps to DOCUMENT. A
     * null scene is treated as Main.
     */
    fun mediaUrl(
        result: String?,
        messageType: LDChatMessageType,
        scene: LDMediaUrlScene? = LDMediaUrlScene.Main,
    ): String? =
        MediaUrlResolver.resolve(
            path = result,
            mediaType =
                when (messageType) {
                    LDChatMessageType.IMAGE -> LDMediaUrlType.IMAGE
                    LDChatMessageType.VIDEO -> LDMediaUrlType.VIDEO
                    LDChatMessageType.AUDIO, LDChatMessageType.FILE -> LDMediaUrlType.FILE
                    else -> LDMediaUrlType.DOCUMENT
                },
            scene = scene ?: LDMediaUrlScene.Main,
        )

    /**
     * Both fields are resolved from their current values. Calling this twice would therefore pass
     * already-resolved URLs to the resolver as paths.
     */
    fun ChatMessageData.withMediaUrls(): ChatMessageData =
        copy(
            mediaUrl = mediaUrl(mediaUrl, type, LDMediaUrlScene.Main),
            thumbnailUrl = mediaUrl(thumbnailUrl, type, LDMediaUrlScene.Preview),
        )

    /**
     * Null, an empty string and whitespace-only strings such as "  " all return null. Any other
     * string is returned unchanged.
     */
    fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }

    /**
     * The values are the protobuf enum numbers. Both CUSTOMIZED and PASSTHROUGH map to CUSTOM, so
     * the two cannot be told apart afterwards. Unlisted numbers become UNKNOWN.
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
