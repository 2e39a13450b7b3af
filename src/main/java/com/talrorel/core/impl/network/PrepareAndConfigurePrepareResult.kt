/*
 * Captures a compiled NetworkConfig and a RequestConfig. When invoked, it passes both to
 * LDDynamicNetworkConfigManager.prepare and returns the PrepareResult it produces.
 */
package com.talrorel.core.impl.network

import com.talrorel.core.impl.network.config.NetworkConfig
import app.net.config.RequestConfig
import com.talrorel.core.impl.network.prepare.PrepareResult
import com.talrorel.core.impl.network.prepare.LDDynamicNetworkConfigManager

class PrepareAndConfigurePrepareResult(
    private val compiledConfig: NetworkConfig,
    private val routerConfig: RequestConfig
) {
    /**
     * Each invocation calls prepare again, and no result is cached here.
     */
    suspend operator fun invoke(): PrepareResult =
        LDDynamicNetworkConfigManager.prepare(
            compiledConfig = compiledConfig,
            routerConfig = routerConfig,
        )
}
