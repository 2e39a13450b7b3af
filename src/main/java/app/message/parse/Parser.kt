package app.message.parse

import com.talrorel.core.impl.protocol.model.OutgoingMessage

/** Turns a received frame into protocol events (none when it does not parse). */
interface Parser {
    fun parse(payload: ByteArray): List<OutgoingMessage>
}
