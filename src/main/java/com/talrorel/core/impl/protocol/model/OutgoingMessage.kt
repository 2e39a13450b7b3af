package com.talrorel.core.impl.protocol.model

/** One parsed incoming protocol event; payload is the whole frame as received. */
data class OutgoingMessage(
    val type: LDProtocolEventType,
    val messageId: String = "",
    val timestamp: Long = 0L,
    val payload: ByteArray,
)
