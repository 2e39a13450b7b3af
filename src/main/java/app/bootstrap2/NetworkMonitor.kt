/*
 * Turns the device's default network into a NetworkSnapshot and holds the flag that start() uses
 * to install monitoring once. currentSnapshot and snapshotForNetwork return an all-default
 * snapshot when the active network or its capabilities are missing. Otherwise they hand the
 * capabilities to snapshotForCapabilities, which derives availability, transport and metering,
 * plus a quality bucket from downstream bandwidth.
 */
package app.bootstrap2

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.talrorel.core.impl.bootstrap.LDSdkNetworkQuality
import com.talrorel.core.impl.bootstrap.LDSdkNetworkTransportType
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Install flag, activity counters and the snapshots of the default network. */
object NetworkMonitor {
    /**
     * start() flips this with compareAndSet, so only its first caller installs the lifecycle and
     * network callbacks.
     */
    val started = AtomicBoolean(false)
    val startedCount = AtomicInteger(0)
    val resumedCount = AtomicInteger(0)

    fun currentSnapshot(connectivityManager: ConnectivityManager): NetworkSnapshot {
        val network = connectivityManager.activeNetwork ?: return NetworkSnapshot()
        return snapshotForNetwork(connectivityManager, network)
    }

    fun snapshotForNetwork(connectivityManager: ConnectivityManager, network: Network): NetworkSnapshot {
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return NetworkSnapshot()
        return snapshotForCapabilities(capabilities)
    }

    fun snapshotForCapabilities(capabilities: NetworkCapabilities): NetworkSnapshot {
        val available = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // VPN is tested first, so a VPN over Wi-Fi reports VPN; a network with none of the four
        // transports reports OTHER.
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> LDSdkNetworkTransportType.VPN
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> LDSdkNetworkTransportType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> LDSdkNetworkTransportType.CELLULAR
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> LDSdkNetworkTransportType.ETHERNET
            else -> LDSdkNetworkTransportType.OTHER
        }
        val downKbps = capabilities.linkDownstreamBandwidthKbps
        val quality = when {
            !available -> LDSdkNetworkQuality.OFFLINE
            // Example: 800 kbps is POOR, 5000 is MODERATE and 20000 is GOOD; 0 or a negative value
            // matches neither range and also falls to GOOD.
            downKbps in 1 until 1_000 -> LDSdkNetworkQuality.POOR
            downKbps in 1_000 until 10_000 -> LDSdkNetworkQuality.MODERATE
            else -> LDSdkNetworkQuality.GOOD
        }
        // An unavailable network reports transport NONE, and metered is true whenever NOT_METERED
        // is absent.
        return NetworkSnapshot(
            available = available,
            transport = if (available) transport else LDSdkNetworkTransportType.NONE,
            validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            quality = quality,
            downKbps = downKbps,
            upKbps = capabilities.linkUpstreamBandwidthKbps,
        )
    }
}
