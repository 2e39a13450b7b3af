/*
 * Exposes the connection state as a StateFlow and starts a connection.
 */
package app.connection.recovery

import com.talrorel.core.impl.connection.LDConnectionState
import kotlinx.coroutines.flow.StateFlow

interface ConnectionManager {
    fun getConnectionState(): StateFlow<LDConnectionState>
    fun connect()
}
