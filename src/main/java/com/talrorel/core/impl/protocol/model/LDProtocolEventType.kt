package com.talrorel.core.impl.protocol.model

/** Kind of an incoming protocol event, as DefaultProtocolParser classifies a frame. */
enum class LDProtocolEventType {
    HEARTBEAT,
    KICK,
    LOGIN,
    LOGIN_RESPONSE,
    LOGOUT_RESPONSE,
    MESSAGE,
    COMMAND,
    READ,
    DELIVERY,
    NOTIFICATION,
    ACK,
    PRESENCE,
    UNKNOWN
}
