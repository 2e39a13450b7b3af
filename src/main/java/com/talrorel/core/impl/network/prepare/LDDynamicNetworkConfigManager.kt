package com.talrorel.core.impl.network.prepare

import app.net.config.RequestConfig
import com.talrorel.core.impl.network.config.NetworkConfig

/**
 * Stand-in for the remote config router: its protocol and keys are not in this tree (see
 * LDCompiledNetworkConfigSecrets), so the compiled config (with the manifest's overrides) is used as it is.
 */
object LDDynamicNetworkConfigManager {
    suspend fun prepare(compiledConfig: NetworkConfig, routerConfig: RequestConfig): PrepareResult =
        PrepareResult(config = compiledConfig, source = "COMPILED")
}
