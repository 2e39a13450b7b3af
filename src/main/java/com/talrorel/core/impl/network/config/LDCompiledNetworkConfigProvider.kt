package com.talrorel.core.impl.network.config

import android.util.Base64
import kotlin.LazyThreadSafetyMode

/**
 * Provider wrapper for resolved network configuration.
 *
 * Centralizes lazy access to the resolved network and router configuration.
 */
object LDCompiledNetworkConfigProvider {
    /** Decodes a Base64 value as UTF-8; blank or undecodable input yields an empty string. */
    private fun decodeBase64(value: String): String {
        if (value.isBlank()) return ""
        return runCatching {
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrDefault("")
    }
    val resolvedConfig: NetworkConfig by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        mergeWithManifest(LDCompiledNetworkConfigDefaults.default)
    }
    val routerConfig: LDRouterConfig by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val decoder = Base64Decoder { value -> decodeBase64(value) }
        LDRouterConfigProvider.resolve(
            getRouterPrivateKey = { LDCompiledNetworkConfigSecrets.getRouterPrivateKey(decoder) },
            getRouterPublicKey = { LDCompiledNetworkConfigSecrets.getRouterPublicKey(decoder) },
            getRouterAuthKey = { LDCompiledNetworkConfigSecrets.getRouterAuthKey(decoder) },
            getRouterDomain = { LDCompiledNetworkConfigSecrets.getRouterDomain(decoder) }
        )
    }
}
