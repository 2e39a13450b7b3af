/*
 * Hands out the single shared `LDClientImpl` held in `sdkClient`.
 */
package com.talrorel.core.impl.client

import app.bootstrap.BootstrapApi
import com.talrorel.core.common.sdk.internal.ILDClientBootstrapProvider

internal class LDSdkClientProvider : ILDClientBootstrapProvider {
    override fun get(): BootstrapApi = sdkClient.value
}
