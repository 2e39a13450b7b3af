package com.talrorel.core.impl.connection

/** Public connection state, mapped one to one from the protocol state by LDConnectionManagerImpl. */
enum class LDConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    RECONNECTING,
    FAILED,
    SUSPENDED
}
