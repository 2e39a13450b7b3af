package app.im.core.sdk.gate.pending

import com.talrorel.core.impl.protocol.model.OutgoingMessage

/** Notification events that arrived before their user's session was ready; guarded by this object's monitor. */
object PendingUserQueues {
    val queues: MutableMap<String, ArrayDeque<OutgoingMessage>> = HashMap()
    val userIds: MutableSet<String> = HashSet()
}
