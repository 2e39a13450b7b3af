package com.talrorel.core.common.sdk.internal

import app.bootstrap.BootstrapApi

/** Service-loader entry point that hands BootstrapDelegate the SDK client. */
interface ILDClientBootstrapProvider {
    fun get(): BootstrapApi
}
