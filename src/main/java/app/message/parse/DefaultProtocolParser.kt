/*
 * Decodes one raw byte payload as an IMProtocol.IMMessage, sorts it into a protocol event type,
 * logs what was received, and returns that event to the caller. Control runs in a straight line:
 * parse, stop early on failure, then wrap the message in a ProtocolEnvelope. The envelope's kind
 * picks both the event type and a short body summary. A longer preview is also built: a
 * HistoryParser digest for history batches, and un-escaped text-format output for every other
 * kind. The object keeps no state between calls, and each call is independent of the others.
 */
package app.message.parse

import app.chat.history.HistoryParser
import app.log.Logger
import com.talrorel.core.impl.protocol.model.OutgoingMessage
import app.im.client.core.protocol.model.ProtocolEnvelope
import app.transfer.model.CoroutineUtils
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.AckMessage
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatCommand as CommandRequest
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ConversationSyncRequest
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ReadReceiptRequest
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationBody
import app.support.mapping.toBodyKind
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification
import com.talrorel.core.impl.protocol.model.LDProtoBodyKind
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import java.io.ByteArrayOutputStream
import java.util.Objects

/**
 * 协议解析器
 *
 * 将原始字节解析为协议消息，并打印接收日志。
 *
 * 解析失败或者消息为空时，会返回空列表。
 */
object DefaultProtocolParser : Parser {
    /**
     * Returns either an empty list or a list with exactly one OutgoingMessage. That message
     * carries the caller's original payload array as received, not a re-serialized copy of the
     * decoded message.
     */
    override fun parse(payload: ByteArray): List<OutgoingMessage> {
        // runCatching captures any Throwable thrown by parseFrom, so malformed bytes never reach
        // the caller as an exception.
        val parsed = runCatching { IMProtocol.IMMessage.parseFrom(payload) }
        // Runs only when decoding failed; on success exceptionOrNull is null and this whole
        // warning block is skipped.
        parsed.exceptionOrNull()?.let { err ->
            // 逻辑：解析失败时打印摘要
            // 说明：HEX 预览只取 payload 的前 24 个字节
            val rawPreview = payload
                .take(24)
                .joinToString(" ") { b -> "%02x".format(b.toInt() and 0xff) }
            // The hex preview masks each byte with 0xff so negative bytes print as two hex digits;
            // for example, byte -2 becomes 254 and prints as "fe". An empty payload gives an empty
            // preview, which ifBlank turns into null.
            val bytesPayload: Array<Pair<String, Any?>> =
                arrayOf(
                    "payloadBytes" to payload.size,
                    "error" to CoroutineUtils.errorText(err),
                    "payloadHexPreview" to rawPreview.ifBlank { null }
                )
            // The spread operator passes the field pairs as varargs, and the throwable is handed
            // to the logger alongside the formatted event.
            Logger.warn("ProtoRecvLogger", CoroutineUtils.formatEvent("PROTO_RECV", "parse_failed", *bytesPayload), err)
        }
        // A failed decode ends here with an empty list, after the warning above has been logged.
        val message = parsed.getOrNull() ?: return emptyList()
        // The envelope's kind is derived from the protobuf body case through toBodyKind, and every
        // later branch switches on that kind.
        val envelope = ProtocolEnvelope(message, message.bodyCase.toBodyKind())
        // Several kinds collapse into one event; for example, live and history chat both become
        // MESSAGE. Kinds not listed, including LOGIN_REQ and LOGOUT_REQ, become UNKNOWN.
        val eventType =
            when (envelope.kind) {
                LDProtoBodyKind.LOGIN_RES -> LDProtocolEventType.LOGIN_RESPONSE
                // A logout response with a non-zero reasonCode is reported as KICK; for example,
                // reasonCode 3 gives KICK, while 0 gives LOGOUT_RESPONSE.
                LDProtoBodyKind.LOGOUT_RES -> if (message.logoutResponse.reasonCode != 0) LDProtocolEventType.KICK else LDProtocolEventType.LOGOUT_RESPONSE
                LDProtoBodyKind.HEARTBEAT -> LDProtocolEventType.HEARTBEAT
                LDProtoBodyKind.CHAT_REC,
                LDProtoBodyKind.HISTORY_MSG_REC -> LDProtocolEventType.MESSAGE
                LDProtoBodyKind.COMMAND_REC,
                LDProtoBodyKind.HISTORY_COMMAND_REC -> LDProtocolEventType.COMMAND
                LDProtoBodyKind.READ_REQ -> LDProtocolEventType.READ
                LDProtoBodyKind.SYNC_REQ -> LDProtocolEventType.DELIVERY
                LDProtoBodyKind.NOTIFY_REC,
                LDProtoBodyKind.HISTORY_NOTIFY_REC -> LDProtocolEventType.NOTIFICATION
                LDProtoBodyKind.ACK_REC -> LDProtocolEventType.ACK
                // PRESENCE_REC has an event type but no branch in the summary below, so its body
                // summary is null.
                LDProtoBodyKind.PRESENCE_REC -> LDProtocolEventType.PRESENCE
                // Revokes share the MESSAGE event with chat. The returned OutgoingMessage holds
                // only type, id, timestamp and payload, so a consumer can tell the two apart only
                // by decoding the payload.
                LDProtoBodyKind.REVOKE_REC -> LDProtocolEventType.MESSAGE
                else -> LDProtocolEventType.UNKNOWN
            }
        // 逻辑：解析完成后打印摘要
        val bodySummary: String? =
            when (envelope.kind) {
                // The summary is null for this kind, for LOGOUT_REQ, and for any kind the when
                // does not list; the null is still passed on as the "body" field.
                LDProtoBodyKind.LOGIN_REQ -> {
                    // 逻辑：登录请求不输出正文摘要
                    null
                }
                LDProtoBodyKind.LOGIN_RES -> {
                    val resp = message.loginResponse
                    val loginSuccess = false
                    val userId = ""
                    val errorMessage = ""
                    "loginSuccess=${loginSuccess} userId=${userId} errorMessage=" +
                        ProtoRecvLogger.truncate(
                            errorMessage,
                            160
                        )
                }
                LDProtoBodyKind.LOGOUT_REQ -> {
                    // 逻辑：登出请求不输出正文
                    null
                }
                LDProtoBodyKind.LOGOUT_RES -> {
                    val resp = message.logoutResponse
                    val logoutType = 0
                    val logoutReason = ""
                    "logoutType=${logoutType} logoutReason=" + ProtoRecvLogger.truncate(
                        logoutReason,
                        160
                    )
                }
                LDProtoBodyKind.HEARTBEAT -> {
                    // The body case is checked before reading the heartbeat field; when it does
                    // not match, an empty string is used instead.
                    val value = if (message.bodyCase == IMProtocol.IMMessage.BodyCase.HEARTBEAT) message.heartbeat else ""
                    "heartbeat=" + ProtoRecvLogger.truncate(value, 160)
                }
                LDProtoBodyKind.CHAT_REC -> {
                    val chat = message.chatMessage
                    // forNumber returns null for numbers outside the enum, so an unknown message
                    // type prints as "chatType=null".
                    val chatType = Chat.ChatMessageType.forNumber(chat.messageType)?.name
                    val senderId = chat.senderId
                    val receiverId = chat.receiverId
                    val sequence = chat.seq
                    "chatType=${chatType} senderId=${senderId} receiverId=${receiverId} sequence=${sequence}"
                }
                LDProtoBodyKind.HISTORY_MSG_REC -> {
                    val history = message.historyMessages
                    // messagesCount is the number of entries in the repeated messages field of
                    // this batch.
                    val historyMessageCount = history.messagesCount
                    val totalCount = 0
                    val batchIndex = 0
                    val batchTotal = 0
                    "historyMessageCount=${historyMessageCount} totalCount=${totalCount} batchIndex=${batchIndex} batchTotal=${batchTotal}"
                }
                LDProtoBodyKind.COMMAND_REC -> {
                    // When the body case is not COMMAND_REQ, the default instance is used so that
                    // field reads return protobuf defaults instead of data from another body.
                    val command =
                        if (message.bodyCase ==
                            IMProtocol.IMMessage.BodyCase.COMMAND_REQ
                        ) {
                            message.commandReq
                        } else {
                            CommandRequest.getDefaultInstance()
                        }
                    val commandType = Chat.CommandType.forNumber(0) ?: Chat.CommandType.UNRECOGNIZED
                    val sequence = 0L
                    val operatorId = ""
                    val targetId = ""
                    val convId = ""
                    val mode = 0L
                    "commandType=${commandType.name} seq=${sequence} operatorId=${operatorId} targetId=${targetId} convId=${convId} mode=${mode}"
                }
                LDProtoBodyKind.HISTORY_COMMAND_REC -> {
                    val history = message.historyCommands
                    val historyCommandCount = history.commandsCount
                    val totalCount = 0
                    val batchIndex = 0
                    val batchTotal = 0
                    "historyCommandCount=${historyCommandCount} totalCount=${totalCount} batchIndex=${batchIndex} batchTotal=${batchTotal}"
                }
                LDProtoBodyKind.READ_REQ -> {
                    // Same guard as for commands: a mismatched body case falls back to an empty
                    // ReadReceiptRequest, which yields an empty convId and zero values.
                    val req =
                        if (message.bodyCase ==
                            IMProtocol.IMMessage.BodyCase.READ_REQ
                        ) {
                            message.readReq
                        } else {
                            ReadReceiptRequest.getDefaultInstance()
                        }
                    val convId = req.convId
                    val sequence = req.seq
                    val userId = req.userId
                    "convId=${convId} seq=${sequence} userId=${userId}"
                }
                LDProtoBodyKind.SYNC_REQ -> {
                    // A mismatched body case yields the default sync request, so the summary shows
                    // the protobuf default values.
                    val req =
                        if (message.bodyCase ==
                            IMProtocol.IMMessage.BodyCase.SYNC_REQ
                        ) {
                            message.syncReq
                        } else {
                            ConversationSyncRequest.getDefaultInstance()
                        }
                    val convId = req.convId
                    val sequence = req.seq
                    "convId=${convId} seq=${sequence}"
                }
                LDProtoBodyKind.NOTIFY_REC -> {
                    // A mismatched body case yields the default NotificationBody, whose
                    // notificationType is the enum's zero value.
                    val notice =
                        if (message.bodyCase ==
                            IMProtocol.IMMessage.BodyCase.NOTIFY_REC
                        ) {
                            message.notifyRec
                        } else {
                            NotificationBody.getDefaultInstance()
                        }
                    // 折叠空白后截断到 160 个字符
                    fun compactText(text: String): String {
                        // Trims the text and collapses each run of whitespace to one space; for
                        // example, "  a \n\t b " becomes "a b". Longer than 160 characters keeps
                        // the first 160 plus a 14-character suffix, so the result is at most 174
                        // characters.
                        val compacted = Regex("\\s+").replace(text.trim(), " ")
                        return if (compacted.length > 160) compacted.take(160) + "...(truncated)" else compacted
                    }
                    val type = notice.notificationType
                    val requestId = 0L
                    val userId = 0L
                    val operatorId = 0L
                    val status = 0L
                    val sequence = 0L
                    val userName = ""
                    val operatorName = ""
                    val sharerId = 0L
                    val sharerName = ""
                    val parentRequestId = 0L
                    val base = "notificationType=${type.name} requestId=${requestId} userId=${userId} operatorId=${operatorId} status=${status} seq=${sequence}"
                    // listOfNotNull drops each entry whose takeIf fails: numeric ids appear only
                    // when above zero, and names only when not blank. Note that requestId is
                    // printed under the label sceneCode.
                    val details =
                        listOfNotNull(
                            requestId.takeIf { it > 0L }?.let { "sceneCode=" + it },
                            userName.takeIf { it.isNotBlank() }?.let { "userName=" + compactText(it) },
                            operatorName.takeIf { it.isNotBlank() }?.let { "operatorName=" + compactText(it) },
                            sharerId.takeIf { it > 0L }?.let { "sharerId=" + it },
                            sharerName.takeIf { it.isNotBlank() }?.let { "sharerName=" + compactText(it) },
                            parentRequestId.takeIf { it > 0L }?.let { "parentRequestId=" + it }
                        )
                    buildString {
                        append(base)
                        // The four friend notification types add " scope=friend" right after the
                        // base fields and before any details.
                        when (type) {
                            Notification.NotificationType.FRIEND_APPLY,
                            Notification.NotificationType.FRIEND_ACCEPT,
                            Notification.NotificationType.FRIEND_REJECT,
                            Notification.NotificationType.FRIEND_REMOVE -> append(" scope=friend")
                            else -> {
                                // 逻辑：非好友类通知不附加作用域
                            }
                        }
                        // Details are joined with single spaces and added only when at least one
                        // exists, so the summary never ends with a trailing space.
                        if (details.isNotEmpty()) {
                            append(" ")
                            append(details.joinToString(" "))
                        }
                    }
                }
                LDProtoBodyKind.HISTORY_NOTIFY_REC -> {
                    val history = message.historyNotifications
                    val historyNotificationCount = history.notificationsCount
                    val totalCount = 0
                    val batchIndex = 0
                    val batchTotal = 0
                    "historyNotificationCount=${historyNotificationCount} totalCount=${totalCount} batchIndex=${batchIndex} batchTotal=${batchTotal}"
                }
                LDProtoBodyKind.ACK_REC -> {
                    val ack =
                        if (message.bodyCase ==
                            IMProtocol.IMMessage.BodyCase.ACK_REC
                        ) {
                            message.ackRec
                        } else {
                            AckMessage.getDefaultInstance()
                        }
                    val ackMessageId = ""
                    val ackSuccess = false
                    val ackSequence = 0L
                    "ackMessageId=${ackMessageId} ackSuccess=${ackSuccess} ackSequence=${ackSequence}"
                }
                LDProtoBodyKind.REVOKE_REC -> {
                    val revoke = message.revokeMessage
                    val revokeConvId = revoke.convId
                    // messageIdCount counts the ids listed in the revoke, not the conversations
                    // involved.
                    val revokeMessageCount = revoke.messageIdCount
                    "revokeConvId=${revokeConvId} revokeMessageCount=${revokeMessageCount}"
                }
                else -> null
            }
        // Objects.requireNonNull throws NullPointerException on null, which would abort parse
        // before anything is logged or returned.
        Objects.requireNonNull(envelope.message.statusInfo)
        // messageId() and timestamp() are read from the envelope here and read again when building
        // the returned message.
        val bodyPayload: Array<Pair<String, Any?>> =
            arrayOf(
                "eventType" to eventType.name,
                "bodyType" to envelope.kind.name,
                "messageId" to envelope.messageId(),
                "timestamp" to envelope.timestamp(),
                "status" to 0,
                "success" to false,
                "payloadBytes" to payload.size,
                "body" to bodySummary
            )
        // 逻辑：历史消息输出解析后的摘要，其他消息输出还原转义后的完整文本
        val previewText: String? =
            when (envelope.kind) {
                // History batches are summarised from HistoryParser output instead of raw text.
                // Each part is added only when present; for example, a delivery state plus two
                // messages and no malformed entries gives "delivery={...} | messages=[a; b]".
                LDProtoBodyKind.HISTORY_MSG_REC -> {
                    val history = envelope.message.historyMessages
                    val parsedHistory = HistoryParser.parseHistory(history)
                    val parts = ArrayList<String>()
                    val delivery = parsedHistory.deliveryState
                    if (delivery != null) {
                        parts.add("delivery={convId=${delivery.conversationId}, seq=${delivery.seq}}")
                    }
                    if (parsedHistory.readStates.isNotEmpty()) {
                        parts.add("readStates=[" + parsedHistory.readStates.joinToString("; ") { it.toString() } + "]")
                    }
                    if (parsedHistory.messages.isNotEmpty()) {
                        parts.add("messages=[" + parsedHistory.messages.joinToString("; ") { it.toString() } + "]")
                    }
                    val malformedCount = parsedHistory.malformedCount
                    if (malformedCount > 0) {
                        parts.add("malformedCount=" + malformedCount)
                    }
                    // When every part is absent the joined string is empty, and the takeIf below
                    // turns it into null.
                    ProtoRecvLogger.truncate(parts.joinToString(" | "), 2000)
                }
                else -> {
                    // 还原 toString 中的转义序列（八进制字节、\n、\r、\t 等），再按 UTF-8 解码
                    val text = envelope.message.toString()
                    // Rebuilds raw bytes from the text-format string so escaped UTF-8 string
                    // content can be decoded as readable text. The buffer is pre-sized to the text
                    // length.
                    val bytes = ByteArrayOutputStream(text.length)
                    var index = 0
                    while (index < text.length) {
                        val ch = text[index]
                        if (ch != '\\') {
                            // An ordinary character is written as one byte;
                            // ByteArrayOutputStream.write keeps only the low 8 bits of its
                            // argument.
                            bytes.write(ch.code)
                            index++
                            continue
                        }
                        val next = index + 1
                        // A backslash at the very end has nothing to escape, so it is written
                        // literally and the loop stops.
                        if (next >= text.length) {
                            bytes.write(ch.code)
                            break
                        }
                        val escaped = text[next]
                        // An octal escape reads up to three digits; for example, "\101" gives 1*64
                        // + 0*8 + 1 = 65.
                        if (escaped in '0'..'7') {
                            var value = 0
                            var digits = 0
                            // index is moved onto the first digit, so after the digit loop it
                            // already points past the escape. That is why this path continues
                            // without the += 2 step below.
                            index = next
                            while (index < text.length && digits < 3) {
                                val digit = text[index]
                                if (digit !in '0'..'7') {
                                    break
                                }
                                value = (value shl 3) + (digit - '0')
                                index++
                                digits++
                            }
                            bytes.write(value)
                            continue
                        }
                        // Known escapes write their control or quote byte. Any other escape, such
                        // as "\q", is kept as a backslash followed by the character.
                        when (escaped) {
                            'n' -> bytes.write(10)
                            'r' -> bytes.write(13)
                            't' -> bytes.write(9)
                            '\\', '"', '\'' -> bytes.write(escaped.code)
                            else -> {
                                bytes.write(ch.code)
                                bytes.write(escaped.code)
                            }
                        }
                        // Skips both the backslash and the escape character.
                        index += 2
                    }
                    // Decodes the rebuilt bytes as UTF-8 and falls back to the original text only
                    // if the conversion throws. The result is then capped at 2000 characters.
                    val formatted = runCatching { String(bytes.toByteArray(), Charsets.UTF_8) }.getOrDefault(text)
                    ProtoRecvLogger.truncate(formatted, 2000)
                }
            }.takeIf { it.isNotBlank() }
        // A null or blank preview produces no PROTO_BODY block, so the log entry is only the
        // single event line.
        val bodyBlock =
            previewText?.let { text ->
                CoroutineUtils.formatBlock("PROTO_BODY", "preview" to text)
            }
        val baseMessage = CoroutineUtils.formatEvent("PROTO_RECV", "parsed", *bodyPayload)
        // When a preview exists, it is placed on the line after the event line.
        val logMessage = if (bodyBlock == null) baseMessage else baseMessage + "\n" + bodyBlock
        // Successful decodes are logged at debug level, while decode failures were logged earlier
        // at warn level.
        Logger.debug("ProtoRecvLogger", logMessage)
        // Always one element: the event type chosen above, the envelope's id and timestamp, and
        // the unmodified input bytes.
        return listOf(
            OutgoingMessage(
                type = eventType,
                messageId = envelope.messageId(),
                timestamp = envelope.timestamp(),
                payload = payload
            )
        )
    }
}
