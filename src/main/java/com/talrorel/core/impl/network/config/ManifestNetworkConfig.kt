package com.talrorel.core.impl.network.config

import android.content.pm.PackageManager
import base.android.app.AppContext

/**
 * Overrides [config] with the application's manifest meta-data `im.network.<field>` (baseUrl, serviceName,
 * businessType, codeChannel, channel, wsUrl, wsPort); absent or blank values keep the compiled value.
 */
fun mergeWithManifest(config: NetworkConfig): NetworkConfig {
    val meta = runCatching {
        val app = AppContext.get()
        app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
    }.getOrNull() ?: return config
    fun text(name: String): String? = meta.get("im.network.$name")?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    return config.copy(
        baseUrl = text("baseUrl") ?: config.baseUrl,
        serviceName = text("serviceName") ?: config.serviceName,
        businessType = text("businessType") ?: config.businessType,
        codeChannel = text("codeChannel") ?: config.codeChannel,
        channel = text("channel") ?: config.channel,
        wsUrl = text("wsUrl") ?: config.wsUrl,
        wsPort = text("wsPort")?.toIntOrNull() ?: config.wsPort,
    )
}
