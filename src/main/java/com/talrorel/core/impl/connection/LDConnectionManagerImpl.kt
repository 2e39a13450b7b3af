/*
 * Mirrors the protocol-level WebSocket connection state as this module's own connection state and
 * passes connect requests on to the protocol manager. A collector launched at construction copies
 * each protocol state into a private MutableStateFlow. Callers read that flow through
 * getConnectionState and start connecting through connect.
 */
package com.talrorel.core.impl.connection

import app.connection.recovery.ConnectionManager
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import com.talrorel.core.impl.protocol.connection.LDConnectionState as ProtocolConnectionState

class LDConnectionManagerImpl : ConnectionManager {
    
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope, and the state
     * collector runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Readers see IDLE until the collector delivers the first protocol state.
     */
    private val connectionState = MutableStateFlow(LDConnectionState.IDLE)

    init {
        // 将协议层的连接状态映射为对外的连接状态
        scope.launch {
            // The when is used as an expression, so it must stay exhaustive. A new protocol state
            // needs a branch here or this will not compile.
            LDWsLongConnectionManager.observeState().collect { state ->
                connectionState.value = when (state) {
                    ProtocolConnectionState.IDLE -> LDConnectionState.IDLE
                    ProtocolConnectionState.CONNECTING -> LDConnectionState.CONNECTING
                    ProtocolConnectionState.CONNECTED -> LDConnectionState.CONNECTED
                    ProtocolConnectionState.RECONNECTING -> LDConnectionState.RECONNECTING
                    ProtocolConnectionState.DISCONNECTED -> LDConnectionState.DISCONNECTED
                    ProtocolConnectionState.FAILED -> LDConnectionState.FAILED
                    ProtocolConnectionState.SUSPENDED -> LDConnectionState.SUSPENDED
                }
            }
        }
    }

    /**
     * Callers get a read-only view, so only the collector above can change the value.
     */
    override fun getConnectionState(): StateFlow<LDConnectionState> = connectionState.asStateFlow()

    override fun connect() {
        LDWsLongConnectionManager.connect(false)
    }
}
