/*
 * Turns chat messages into view states for display, dropping archived messages and building a
 * one-line content string for each remaining message. Known message subclasses get a bracketed
 * label plus details read from their attachment fields. Any other message gets only a label chosen
 * from its messageType. The two format helpers return null for missing or non-positive input, so
 * the filterNotNull and joinToString steps leave those details out instead of printing empty or
 * zero values.
 */
package com.miveza.mh.im

import app.chat.message.LDAudioMessage as AudioMessage
import app.chat.message.ChatMessage
import com.talrorel.core.common.chat.model.LDChatMessageType as ChatMessageType
import app.chat.message.FileMessage
import app.chat.message.LDImageMessage as ImageMessage
import app.chat.message.LDTextMessage as TextMessage
import app.chat.message.LDVideoMessage as VideoMessage

object ImMessageViewStateMapper {
    @JvmStatic
    fun mapMessages(messages: List<ChatMessage>): List<ImMessageViewState> {
        return messages
            .filterNot { it.isArchived }
            .map { message ->
                val summary = message.summary.trim()
                val conversationId = message.conversationId.trim()
                val sender = message.senderId.trim()
                val receiver = message.receiverId.trim()
                val outgoing = message.isOutgoing
                // Subclass checks run before the messageType fallback, so a TextMessage whose text
                // is blank still shows the text label rather than an empty string. For example, a
                // video of 12 seconds at 640 by 480 becomes its label followed by "12s 640x480",
                // and a video with no known duration or size shows the label alone.
                val content = when (message) {
                    is TextMessage -> message.text.trim().ifEmpty { "[文本消息]" }
                    is ImageMessage -> listOf("[图片]", formatSize(message.attachmentWidth, message.attachmentHeight))
                        .filterNotNull()
                        .joinToString(" ")
                    is AudioMessage -> listOf("[语音]", formatDuration(message.attachmentDurationSec))
                        .filterNotNull()
                        .joinToString(" ")
                    is VideoMessage -> listOf("[视频]", formatDuration(message.attachmentDurationSec), formatSize(message.attachmentWidth, message.attachmentHeight))
                        .filterNotNull()
                        .joinToString(" ")
                    is FileMessage -> listOf(
                        "[文件]",
                        message.attachmentFileName?.trim()?.takeIf { it.isNotEmpty() },
                        message.attachmentSizeBytes?.takeIf { it > 0L }?.let { bytes ->
                            // Whole units, rounded down
                            when {
                                // The thresholds are binary, so 1572864 bytes shows as 1MB and
                                // 2047 bytes as 1KB. A null size or a size of 0 leaves the size
                                // out entirely.
                                bytes >= 1048576L -> "${bytes / 1048576L}MB"
                                bytes >= 1024L -> "${bytes / 1024L}KB"
                                else -> "${bytes}B"
                            }
                        }
                    ).filterNotNull().joinToString(" ")
                    else -> when (message.messageType) {
                        // Messages matching none of the subclasses above carry no attachment
                        // details, only a label picked from their type.
                        ChatMessageType.TEXT -> "[文本消息]"
                        ChatMessageType.AUDIO -> "[语音]"
                        ChatMessageType.IMAGE -> "[图片]"
                        ChatMessageType.VIDEO -> "[视频]"
                        ChatMessageType.FILE -> "[文件]"
                        ChatMessageType.EMOJI -> "[表情]"
                        ChatMessageType.CUSTOM -> "[自定义消息]"
                        ChatMessageType.SHARE_CARD -> "[分享]"
                        ChatMessageType.UNKNOWN -> "[未知消息]"
                    }
                }
                // The enum fields are stored by name as strings. The timestamp uses a positive
                // serverTime first, then a positive localTime, and otherwise 0. seq becomes null
                // unless it is positive.
                ImMessageViewState(
                    messageId = message.clientMsgId,
                    conversationId = conversationId,
                    senderId = sender,
                    receiverId = receiver,
                    isOutgoing = outgoing,
                    messageContent = content,
                    messageType = message.messageType.name,
                    sendStatus = message.sendStatus.name,
                    readState = message.readState.name,
                    timestampMs = message.serverTime?.takeIf { it > 0L } ?: message.localTime.takeIf { it > 0L } ?: 0L,
                    orderKey = message.orderKey,
                    seq = message.seq?.takeIf { it > 0L }
                )
            }
    }

    /**
     * Seconds are not converted to minutes, so 125 gives "125s". Null, 0 and negative values give
     * null.
     */
    fun formatDuration(seconds: Long?): String? {
        val value = seconds ?: return null
        if (value <= 0L) return null
        return "${value}s"
    }

    /**
     * Both dimensions must be non-null and positive, so a width of 0 or a null height gives null
     * and the size is left out.
     */
    fun formatSize(width: Int?, height: Int?): String? {
        return if (width != null && width > 0 && height != null && height > 0) {
            "${width}x$height"
        } else {
            null
        }
    }
}
