/*
 * Translates the protobuf IMMessage body case into the SDK's LDProtoBodyKind. It also decodes raw
 * frame bytes into a ProtocolEnvelope that pairs the parsed message with that kind. Bytes that
 * fail to parse give null instead of an exception.
 */
package app.support.mapping

import app.im.client.core.protocol.model.ProtocolEnvelope
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage.BodyCase
import com.talrorel.core.impl.protocol.model.LDProtoBodyKind

fun BodyCase.toBodyKind(): LDProtoBodyKind =
    when (this) {
        BodyCase.AUTH_REQUEST -> LDProtoBodyKind.LOGIN_REQ
        BodyCase.LOGIN_RESPONSE -> LDProtoBodyKind.LOGIN_RES
        BodyCase.LOGOUT_REQUEST -> LDProtoBodyKind.LOGOUT_REQ
        BodyCase.LOGOUT_RESPONSE -> LDProtoBodyKind.LOGOUT_RES
        BodyCase.HEARTBEAT -> LDProtoBodyKind.HEARTBEAT
        BodyCase.CHAT_MESSAGE -> LDProtoBodyKind.CHAT_REC
        BodyCase.HISTORY_MESSAGES -> LDProtoBodyKind.HISTORY_MSG_REC
        BodyCase.REVOKE_MESSAGE -> LDProtoBodyKind.REVOKE_REC
        BodyCase.COMMAND_REQ -> LDProtoBodyKind.COMMAND_REC
        BodyCase.HISTORY_COMMANDS -> LDProtoBodyKind.HISTORY_COMMAND_REC
        BodyCase.ACK_REC -> LDProtoBodyKind.ACK_REC
        BodyCase.READ_REQ -> LDProtoBodyKind.READ_REQ
        BodyCase.SYNC_REQ -> LDProtoBodyKind.SYNC_REQ
        BodyCase.NOTIFY_REC -> LDProtoBodyKind.NOTIFY_REC
        BodyCase.HISTORY_NOTIFICATIONS -> LDProtoBodyKind.HISTORY_NOTIFY_REC
        BodyCase.STATUS_INFO -> LDProtoBodyKind.PRESENCE_REC
        // A message whose body oneof is empty maps to UNKNOWN rather than failing.
        BodyCase.BODY_NOT_SET -> LDProtoBodyKind.UNKNOWN
    }

/** The frame as an envelope; null when the bytes are not an IMMessage. */
fun decodeEnvelope(bytes: ByteArray): ProtocolEnvelope? =
    runCatching { IMMessage.parseFrom(bytes) }.getOrNull()?.let { ProtocolEnvelope(it, it.bodyCase.toBodyKind()) }
