package lib.im.sdk.core.chat.history

import com.talrorel.core.impl.protocol.model.OutgoingMessage

/** Commands that arrived before their user's session was ready; guarded by this object's monitor. */
object HistoryCommandBuffer {
    val pendingEvents: MutableMap<String, ArrayDeque<OutgoingMessage>> = HashMap()
    val pendingUsers: MutableSet<String> = HashSet()
}
