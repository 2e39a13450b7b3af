/*
 * Turns default-network events from ConnectivityManager into NetworkSnapshot values. Each one is
 * logged under NETWORK_MONITOR and passed to NetworkStateHolder.publishSnapshot, so the last event
 * decides the published state. onAvailable asks NetworkMonitor about the given network, and
 * onCapabilitiesChanged reads only the capabilities passed in. onLost re-reads the device's
 * current state instead of describing the lost network, so a hand-over publishes whatever network
 * remains. onUnavailable publishes a fixed offline snapshot. start() registers it through
 * registerDefaultNetworkCallback.
 */
package app.bootstrap2

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.log.Logger
import com.talrorel.core.impl.bootstrap.LDSdkNetworkQuality
import com.talrorel.core.impl.bootstrap.LDSdkNetworkTransportType

/**
 * The manager is kept for the lookups in onAvailable and onLost. onCapabilitiesChanged does not
 * need it.
 */
class NetworkMonitorCallback(val connectivityManager: ConnectivityManager) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        val resolvedValue = NetworkMonitor.snapshotForNetwork(connectivityManager, network)
        // Unlike the other events, this log line leaves out the available field.
        Logger.info("LDSdkEnvironmentMonitor", event("NETWORK_MONITOR", "available", Pair("network", network), Pair("transport", resolvedValue.transport), Pair("validated", resolvedValue.validated), Pair("metered", resolvedValue.metered), Pair("quality", resolvedValue.quality), Pair("downKbps", resolvedValue.downKbps), Pair("upKbps", resolvedValue.upKbps)))
        NetworkStateHolder.publishSnapshot(resolvedValue)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        // The snapshot comes from the capabilities handed over by the platform, with no extra
        // query of the manager.
        val snapshotInfo = NetworkMonitor.snapshotForCapabilities(networkCapabilities)
        Logger.info("LDSdkEnvironmentMonitor", event("NETWORK_MONITOR", "capabilities_changed", Pair("network", network), Pair("available", snapshotInfo.available), Pair("transport", snapshotInfo.transport), Pair("validated", snapshotInfo.validated), Pair("metered", snapshotInfo.metered), Pair("quality", snapshotInfo.quality), Pair("downKbps", snapshotInfo.downKbps), Pair("upKbps", snapshotInfo.upKbps)))
        NetworkStateHolder.publishSnapshot(snapshotInfo)
    }

    override fun onLost(network: Network) {
        // The snapshot describes the current default state, not the lost network. If another
        // network is still up, its state is what gets published.
        val snapshotInfo = NetworkMonitor.currentSnapshot(connectivityManager)
        Logger.warn("LDSdkEnvironmentMonitor", event("NETWORK_MONITOR", "lost", Pair("network", network), Pair("available", snapshotInfo.available), Pair("transport", snapshotInfo.transport), Pair("validated", snapshotInfo.validated), Pair("metered", snapshotInfo.metered), Pair("quality", snapshotInfo.quality), Pair("downKbps", snapshotInfo.downKbps), Pair("upKbps", snapshotInfo.upKbps)))
        NetworkStateHolder.publishSnapshot(snapshotInfo)
    }

    override fun onUnavailable() {
        // Fields not named here keep NetworkSnapshot's defaults.
        val value = NetworkSnapshot(available = false, transport = LDSdkNetworkTransportType.NONE, quality = LDSdkNetworkQuality.OFFLINE)
        Logger.warn("LDSdkEnvironmentMonitor", event("NETWORK_MONITOR", "unavailable", Pair("quality", value.quality)))
        NetworkStateHolder.publishSnapshot(value)
    }
}
