/*
 * Pairs a Connection with a parser, DefaultProtocolParser by default, a Default-dispatcher
 * coroutine scope and an OutgoingMessage event flow.
 */
package app.message.session

import app.im.sdk.base.protocol.connection.Connection
import com.talrorel.core.impl.protocol.model.OutgoingMessage
import app.message.parse.DefaultProtocolParser
import app.message.parse.Parser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.atomic.AtomicBoolean

class ChatSession(
    val connection: Connection,
    val parser: Parser = DefaultProtocolParser
) {
    private val scope = CoroutineScope(Job() + Dispatchers.Default)
    private val closed = AtomicBoolean(false)
    /**
     * Without replay, only active collectors see an event. 64 events can wait for slow collectors
     * before emit suspends.
     */
    val events = MutableSharedFlow<OutgoingMessage>(extraBufferCapacity = 64)
}
