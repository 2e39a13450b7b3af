/*
 * A long connection as a state flow, a flow of raw incoming frames, a connected check, payload
 * sending and disconnect.
 */
package app.im.sdk.base.protocol.connection

import com.talrorel.core.impl.protocol.connection.LDConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface Connection {
    fun observeState(): StateFlow<LDConnectionState>
    fun observeIncomingBytes(): Flow<ByteArray>
    fun disconnect()
    fun isConnected(): Boolean
    fun sendPayload(payload: ByteArray): Boolean
}
