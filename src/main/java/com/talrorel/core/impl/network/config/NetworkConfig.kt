package com.talrorel.core.impl.network.config

/** Where and how the SDK reaches its servers (HTTP API and long connection). */
data class NetworkConfig(
    val baseUrl: String = "",
    val serviceName: String = "im-customer",
    val businessType: String = "",
    val codeChannel: String = "",
    val channel: String = "",
    val wsUrl: String? = null,
    val wsPort: Int? = null,
    val connectTimeoutMs: Long = 10_000L,
    val readTimeoutMs: Long = 10_000L,
    val writeTimeoutMs: Long = 10_000L,
    val backoffFactor: Double = 2.0,
    val maxRetries: Int = 0,
)
