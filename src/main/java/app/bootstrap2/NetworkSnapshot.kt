/*
 * Immutable network reading that is published to subscribers of the network state.
 */
package app.bootstrap2

import com.talrorel.core.impl.bootstrap.LDSdkNetworkQuality
import com.talrorel.core.impl.bootstrap.LDSdkNetworkTransportType

/**
 * An all-default instance means there is no active network or no capabilities were readable.
 */
data class NetworkSnapshot(
    val available: Boolean = false,
    val transport: LDSdkNetworkTransportType = LDSdkNetworkTransportType.NONE,
    val validated: Boolean = false,
    val metered: Boolean = false,
    val quality: LDSdkNetworkQuality = LDSdkNetworkQuality.OFFLINE,
    val downKbps: Int = 0,
    val upKbps: Int = 0,
)
