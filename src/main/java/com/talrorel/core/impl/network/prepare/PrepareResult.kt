package com.talrorel.core.impl.network.prepare

import com.talrorel.core.impl.network.config.NetworkConfig

/** The config to use and where it came from ("COMPILED" or the router). */
data class PrepareResult(val config: NetworkConfig?, val source: String?)
