/*
 * Keeps network state in three MutableStateFlows that callers read or observe. stateFlow pairs
 * hasConnected with isConnected and is changed only through compare-and-set retry loops.
 * snapshotFlow and connectedFlow are written together by publishSnapshot, and isConnected()
 * reports true until publishSnapshot first runs.
 */
package app.bootstrap2

import com.talrorel.core.impl.bootstrap.LDSdkNetworkQuality
import com.talrorel.core.impl.bootstrap.LDSdkNetworkTransportType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NetworkStateHolder {
    val stateFlow = MutableStateFlow(NetworkState(hasConnected = false, isConnected = false))
    val connectedFlow = MutableStateFlow(true)
    val snapshotFlow = MutableStateFlow(
        NetworkSnapshot(
            available = false,
            transport = LDSdkNetworkTransportType.NONE,
            metered = false,
            quality = LDSdkNetworkQuality.OFFLINE,
        )
    )

    fun observeInfo(): StateFlow<NetworkSnapshot> = snapshotFlow.asStateFlow()
    fun isConnected(): Boolean = connectedFlow.value
    fun observeConnected(): StateFlow<Boolean> = connectedFlow.asStateFlow()

    /**
     * Retries until compareAndSet wins, so concurrent calls cannot overwrite each other;
     * hasConnected latches, e.g. true then false leaves hasConnected=true, isConnected=false.
     */
    fun updateConnected(connected: Boolean) {
        while (true) {
            val current = stateFlow.value
            val next = current.copy(
                hasConnected = current.hasConnected || connected,
                isConnected = connected,
            )
            if (stateFlow.compareAndSet(current, next)) {
                break
            }
        }
    }

    /**
     * Here hasConnected takes the argument as given, and isConnected can only be cleared: current
     * true with argument false gives both false.
     */
    fun updateMetered(isConnected: Boolean) {
        while (true) {
            val current = stateFlow.value
            val next = current.copy(
                hasConnected = isConnected,
                isConnected = current.isConnected && isConnected,
            )
            if (stateFlow.compareAndSet(current, next)) {
                break
            }
        }
    }

    /**
     * Two separate writes, so an observer can briefly see the new snapshot alongside the previous
     * connected value.
     */
    fun publishSnapshot(snapshot: NetworkSnapshot) {
        snapshotFlow.value = snapshot
        connectedFlow.value = snapshot.available
    }
}
