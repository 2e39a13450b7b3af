package com.talrorel.core.impl.protocol.receive

import app.im.sdk.base.protocol.connection.Connection
import app.message.parse.DefaultProtocolParser
import app.message.parse.Parser
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import com.talrorel.core.impl.protocol.model.OutgoingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.atomic.AtomicBoolean

/** Parses the long connection's frames into protocol events; closed is set once start() was launched. */
class LDIncomingMessageManager(
    val connection: Connection = LDWsLongConnectionManager,
    val parser: Parser = DefaultProtocolParser,
) {
    val events = MutableSharedFlow<OutgoingMessage>(extraBufferCapacity = 64)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val closed = AtomicBoolean(false)

    suspend fun start() = startIncoming()
}
