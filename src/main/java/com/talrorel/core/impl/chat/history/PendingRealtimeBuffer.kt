package com.talrorel.core.impl.chat.history

import com.talrorel.core.impl.protocol.model.OutgoingMessage

/** Chat events that arrived before their user's session was ready; guarded by this object's monitor. */
object PendingRealtimeBuffer {
    val pendingEvents: MutableMap<String, ArrayDeque<OutgoingMessage>> = HashMap()
    val scheduledUserIds: MutableSet<String> = HashSet()
}
