package com.talrorel.core.impl.network.config

object LDRouterConfigProvider {
    /** Requests are signed with the private key and answers checked with the public key. */
    fun resolve(
        getRouterPrivateKey: () -> String,
        getRouterPublicKey: () -> String,
        getRouterAuthKey: () -> String,
        getRouterDomain: () -> String,
    ): LDRouterConfig = LDRouterConfig(
        requestDomain = getRouterDomain(),
        requestPath = "",
        channel = "",
        requestSecret = getRouterPrivateKey(),
        responseSecret = getRouterPublicKey(),
        aesKey = getRouterAuthKey(),
    )
}
