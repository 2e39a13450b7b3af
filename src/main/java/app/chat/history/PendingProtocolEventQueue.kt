package app.chat.history

import com.talrorel.core.impl.protocol.model.OutgoingMessage

/** Ack, read and delivery events that arrived before their user's session was ready; guarded by this object's monitor. */
object PendingProtocolEventQueue {
    val eventsByUser: MutableMap<String, ArrayDeque<OutgoingMessage>> = HashMap()
    val scheduledUsers: MutableSet<String> = HashSet()
}
