package com.talrorel.core.impl.network.config

/**
 * The compiled defaults: the server replacement's default loopback ports on this machine
 * (stubs/server, ImServer). The app's manifest meta-data overrides them (see [mergeWithManifest]).
 */
object LDCompiledNetworkConfigDefaults {
    val default = NetworkConfig(
        baseUrl = "http://127.0.0.1:18080",
        wsUrl = "ws://127.0.0.1:18081/ws",
    )
}
