package app.im.client.core.protocol.model

import com.letu.solutions.model.netty.v2.protobuf.IMProtocol
import com.talrorel.core.impl.protocol.model.LDProtoBodyKind

/** One decoded IM frame and the kind of its body. */
data class ProtocolEnvelope(val message: IMProtocol.IMMessage, val kind: LDProtoBodyKind) {
    val type: LDProtoBodyKind
        get() = kind

    fun messageId(): String = message.header.messageId

    fun timestamp(): Long = message.header.timestamp
}
