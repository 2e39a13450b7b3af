/*
 * Builds the protobuf IMMessage envelopes the client sends (auth, heartbeat, conversation sync,
 * read receipt and chat) and serializes each one to bytes. Every envelope carries a header with a
 * message id and the current millisecond timestamp. Non-chat messages get a fresh UUID from
 * newMessageId, while chat messages reuse the task's own messageId. Auth reads the shared cursor
 * and client config from CursorStore and ConfigStore at call time, so the server receives whatever
 * those refs hold at that moment. Chat building merges explicit upload results with task fields,
 * picks a type through deriveMessageType or resolveMessageType, then attaches media, mentions, a
 * share card and a quote.
 */
package app.im.protocol.encode

import app.im.config.ConfigStore
import app.im.cursor.CursorStore
import app.message.outgoing.MessageTask as SendTask
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessageType
import com.letu.solutions.model.netty.v2.protobuf.common.Common.DevicePlatform
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.MessageHeader
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.AuthRequest
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.AtUser
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessage
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.MediaInfo
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ReadReceiptRequest as ReadReceipt
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ReplyMessage
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ShareCard
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ConversationSyncRequest as SyncRequest
import java.util.UUID

/**
 * 默认消息编码实现，负责构建 IM 协议的二进制消息。
 */
object DefaultMessageCodec : MessageCodec {
    override fun buildAuthMessage(token: String): ByteArray {
        val timestamp = System.currentTimeMillis()
        // The cursor is read once, so the four sync and read fields below all come from the same
        // snapshot even if the ref changes meanwhile.
        val cursor = CursorStore.cursorRef.get()
        val header = MessageHeader.newBuilder()
            .setMessageId(newMessageId())
            .setTimestamp(timestamp)
            .build()
        val auth = AuthRequest.newBuilder()
            .setToken(token)
            .setPlatform(DevicePlatform.MOBILE)
            .setLastSeq(cursor.lastSeq)
            .setLastSyncTime(cursor.lastSyncTime)
            .setLastReadSeq(cursor.lastReadSeq)
            .setLastReadTime(cursor.lastReadTime)
            .setClientConfig(ConfigStore.configRef.get())
            .build()
        return IMMessage.newBuilder()
            .setHeader(header)
            .setAuthRequest(auth)
            .build()
            .toByteArray()
    }

    override fun buildPingMessage(): ByteArray {
        val timestamp = System.currentTimeMillis()
        return IMMessage.newBuilder()
            .setHeader(MessageHeader.newBuilder()
                .setMessageId(newMessageId())
                .setTimestamp(timestamp)
                .build())
            .setHeartbeat("ping")
            .build()
            .toByteArray()
    }

    fun buildConversationSyncMessage(convId: String, minSeq: Long): ByteArray {
        val timestamp = System.currentTimeMillis()
        // minSeq is written into the request's seq field unchanged; no range check is done here.
        val payload = SyncRequest.newBuilder()
            .setConvId(convId)
            .setSeq(minSeq)
            .build()
        return IMMessage.newBuilder()
            .setHeader(MessageHeader.newBuilder()
                .setMessageId(newMessageId())
                .setTimestamp(timestamp)
                .build())
            .setSyncReq(payload)
            .build()
            .toByteArray()
    }

    fun buildReadReceiptMessage(convId: String, seq: Long, userId: String): ByteArray {
        val timestamp = System.currentTimeMillis()
        val payload = ReadReceipt.newBuilder()
            .setConvId(convId)
            .setSeq(seq)
            .setUserId(userId)
            .build()
        return IMMessage.newBuilder()
            .setHeader(MessageHeader.newBuilder()
                .setMessageId(newMessageId())
                .setTimestamp(timestamp)
                .build())
            .setReadReq(payload)
            .build()
            .toByteArray()
    }

    override fun buildChatMessage(
        task: SendTask,
        fileUrl: String?,
        thumbnailUrl: String?,
        mimeType: String?,
        size: Long?,
        width: Int?,
        height: Int?
    ): ByteArray {
        // isBlank treats whitespace-only content as empty, so content "  " with a null fallback is
        // sent as "".
        val content = task.content.ifBlank { task.fallbackContent.orEmpty() }
        val messageId = task.messageId
        val senderId = task.senderId
        val receiverId = task.receiverId
        val localId: Long = task.localId
        val requestedType: Int? = task.messageType
        val atUserIds: List<String> = task.mentions
        val extra: String? = task.extra
        val replyInfo = task.replyInfo
        val cardPayload: ByteArray? = task.contentBytes
        // Explicit arguments win over task fields. For example, mimeType null with task.mimeType
        // "image/png" gives "image/png". fileUrl and size have no task fallback.
        val mimeTypeValue: String? = mimeType ?: task.mimeType
        val thumbnailValue: String? = thumbnailUrl ?: task.thumbUrl
        val widthValue: Int? = width ?: task.width
        val heightValue: Int? = height ?: task.height
        val durationValue: Long? = task.duration

        // Both checks throw IllegalArgumentException before any protobuf object is built.
        require(messageId.isNotBlank()) { "messageId must not be blank" }
        require(receiverId.isNotBlank()) { "receiverId must not be blank for single message" }

        val timestamp = System.currentTimeMillis()
        // Card bytes that fail to parse quietly become null, which then steers the type choice
        // toward CUSTOMIZED or a MIME-based type.
        val cardMessage: ShareCard? = cardPayload?.let {
            runCatching { ShareCard.parseFrom(it) }.getOrNull()
        }
        // A type given by the task is only validated and adjusted; inference from card and MIME
        // happens only when none is given.
        val messageType = when (requestedType) {
            null -> deriveMessageType(cardMessage, mimeTypeValue)
            else -> resolveMessageType(requestedType, cardMessage)
        }
        val builder = ChatMessage.newBuilder().apply {
            setMessageType(messageType.number)
            setSenderId(senderId)
            setReceiverId(receiverId)
            setContent(content)
            setLocalId(localId)
            setExtra(extra.orEmpty())
            setTimestamp(timestamp)
            setSeq(0)
            setStatus(0)
            // Zero or negative numbers count as absent, so a plain text task with no URLs or sizes
            // gets no MediaInfo at all.
            val hasExtraFields = !fileUrl.isNullOrBlank() ||
                !mimeTypeValue.isNullOrBlank() ||
                !thumbnailValue.isNullOrBlank() ||
                (size ?: 0L) > 0L ||
                (durationValue ?: 0L) > 0L ||
                (widthValue ?: 0) > 0 ||
                (heightValue ?: 0) > 0
            if (hasExtraFields) {
                val extraBuilder = MediaInfo.newBuilder()
                extraBuilder.setUrl(fileUrl.orEmpty())
                extraBuilder.setMimeType(mimeTypeValue.orEmpty())
                extraBuilder.setFileSize(size ?: 0L)
                extraBuilder.setThumbnailUrl(thumbnailValue.orEmpty())
                extraBuilder.setWidth(widthValue ?: 0)
                extraBuilder.setHeight(heightValue ?: 0)
                extraBuilder.setDuration(durationValue ?: 0L)
                // fileName comes only from the task and does not by itself cause MediaInfo to be
                // attached.
                extraBuilder.setFileName(task.fileName.orEmpty())
                setMedia(extraBuilder.build())
            }
            // Each mention becomes an AtUser with just the user id. Order and duplicates are kept,
            // and an empty list adds nothing.
            addAllAtUserList(
                atUserIds.map { userId ->
                    AtUser.newBuilder()
                        .setUserId(userId)
                        .build()
                }
            )
            // resolveMessageType and deriveMessageType return SHARE_CARD only when a parsed card
            // exists, so a card is attached exactly when the type says share card.
            if (messageType == ChatMessageType.SHARE_CARD && cardMessage != null) {
                setShareCard(cardMessage)
            }
            if (replyInfo != null) {
                val replyBuilder = ReplyMessage.newBuilder()
                // A reply type number the enum does not know falls back to TEXT instead of failing
                // the whole build.
                val replyMsgType = ChatMessageType.forNumber(replyInfo.messageType) ?: ChatMessageType.TEXT
                replyBuilder.setType(replyMsgType)
                replyBuilder.setContent(replyInfo.content)
                replyBuilder.setSenderId(replyInfo.senderId)
                replyBuilder.setSenderName(replyInfo.senderName)
                replyBuilder.setSentAt(replyInfo.sentAt ?: 0L)
                // The boolean is sent as an int: 1 means recalled, 0 means not.
                replyBuilder.setRecalled(if (replyInfo.recalled) 1 else 0)
                // A null or blank original message id leaves the quote's messageId field unset
                // rather than setting it to an empty string.
                replyInfo.messageId
                    .takeUnless { it.isNullOrBlank() }
                    ?.let { replyBuilder.setMessageId(it) }

                val replyFileUrl = replyInfo.fileUrl
                val replyMimeType = replyInfo.mimeType
                val replyThumbnail = replyInfo.thumbnail
                val replySize = replyInfo.size
                val replyDuration = replyInfo.duration

                // Reply media uses only URL, MIME, thumbnail, size and duration; width and height
                // are never sent for quotes.
                val hasReplyExtra = !replyFileUrl.isNullOrBlank() ||
                    !replyMimeType.isNullOrBlank() ||
                    !replyThumbnail.isNullOrBlank() ||
                    (replySize ?: 0L) > 0L ||
                    (replyDuration ?: 0L) > 0L

                if (hasReplyExtra) {
                    val replyExtra = MediaInfo.newBuilder()
                    replyExtra.setUrl(replyFileUrl.orEmpty())
                    replyExtra.setMimeType(replyMimeType.orEmpty())
                    replyExtra.setFileSize(replySize ?: 0L)
                    replyExtra.setThumbnailUrl(replyThumbnail.orEmpty())
                    replyExtra.setDuration(replyDuration ?: 0L)
                    replyBuilder.setMediaInfo(replyExtra.build())
                }

                setQuote(replyBuilder.build())
            }
        }.build()
        // The header reuses the task's messageId and the same timestamp as the chat body, so both
        // carry identical values.
        return IMMessage.newBuilder()
            .setHeader(MessageHeader.newBuilder()
                .setMessageId(messageId)
                .setTimestamp(timestamp)
                .build())
            .setChatMessage(builder)
            .build()
            .toByteArray()
    }

    /**
     * Each call returns a new random UUID string; it is public so other senders can mint header
     * ids the same way.
     */
    fun newMessageId(): String = UUID.randomUUID().toString()

    // 未指定类型时，按卡片内容与 MIME 类型推断消息类型
    private fun deriveMessageType(cardMessage: ShareCard?, mimeType: String?): ChatMessageType = when {
        // Parsed card content takes precedence over MIME, so a task carrying both card bytes and
        // "image/png" becomes SHARE_CARD.
        cardMessage != null -> ChatMessageType.SHARE_CARD
        else -> {
            // Lowercasing makes the prefix checks case-insensitive. "IMAGE/PNG" gives IMAGE,
            // "application/pdf" gives FILE, and a null or blank MIME gives TEXT.
            val mime = mimeType.orEmpty().lowercase()
            when {
                mime.startsWith("image/") -> ChatMessageType.IMAGE
                mime.startsWith("video/") -> ChatMessageType.VIDEO
                mime.startsWith("audio/") -> ChatMessageType.AUDIO
                mime.isBlank() -> ChatMessageType.TEXT
                else -> ChatMessageType.FILE
            }
        }
    }

    // 分享卡片类型必须带有可解析的卡片内容，否则按自定义消息处理
    private fun resolveMessageType(requestType: Int, cardMessage: ShareCard?): ChatMessageType {
        // Numbers the enum does not recognise map to CUSTOMIZED.
        val parsed = ChatMessageType.forNumber(requestType) ?: ChatMessageType.CUSTOMIZED
        return when {
            // The two rules make type and card agree. A requested SHARE_CARD with unparsable bytes
            // becomes CUSTOMIZED, and a requested CUSTOMIZED with a valid card becomes SHARE_CARD.
            // Any other type passes through unchanged, even when a card is present.
            parsed == ChatMessageType.SHARE_CARD && cardMessage == null -> ChatMessageType.CUSTOMIZED
            parsed == ChatMessageType.CUSTOMIZED && cardMessage != null -> ChatMessageType.SHARE_CARD
            else -> parsed
        }
    }
}
