package com.talrorel.core.impl.network.config

/** What the config router call needs: its address and the keys of its exchange. */
data class LDRouterConfig(
    val requestDomain: String,
    val requestPath: String,
    val channel: String,
    val requestSecret: String,
    val responseSecret: String,
    val aesKey: String,
)
