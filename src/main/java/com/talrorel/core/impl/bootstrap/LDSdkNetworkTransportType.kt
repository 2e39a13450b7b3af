/*
 * Kinds of network transport, with NONE meaning no transport.
 */
package com.talrorel.core.impl.bootstrap

enum class LDSdkNetworkTransportType {
    NONE,
    WIFI,
    CELLULAR,
    ETHERNET,
    VPN,
    OTHER
}
