package com.talrorel.core.impl.protocol.connection

/**
 * Long-connection state. The order is part of the contract: LDSdkAuthManager.isConnectedState and
 * ConnectionRecovery match on ordinals (a failed connect ends in RECONNECTING, ordinal 4, which
 * ends the login's connect wait).
 */
enum class LDConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    RECONNECTING,
    FAILED,
    SUSPENDED
}
