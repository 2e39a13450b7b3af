package com.talrorel.core.impl.network.config

/**
 * Stand-in: the compiled router keys and domain are hidden values of the product that are not in this
 * tree, and none is invented here. Each getter hands an empty value to [Base64Decoder]; with no router
 * domain, LDDynamicNetworkConfigManager keeps the compiled config.
 */
object LDCompiledNetworkConfigSecrets {
    fun getRouterPrivateKey(decoder: Base64Decoder): String = decoder.decode("")

    fun getRouterPublicKey(decoder: Base64Decoder): String = decoder.decode("")

    fun getRouterAuthKey(decoder: Base64Decoder): String = decoder.decode("")

    fun getRouterDomain(decoder: Base64Decoder): String = decoder.decode("")
}
