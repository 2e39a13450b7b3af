package com.talrorel.core.impl.network.session

import base.android.app.AppContext
import com.talrorel.core.impl.network.config.LDCompiledNetworkConfigProvider
import com.talrorel.core.impl.network.config.NetworkConfig
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * The login token and the network config the bootstrap resolved; the HTTP layer and the long
 * connection read them here.
 */
object AppInfo {
    private val tokenRef = AtomicReference<String?>(null)

    /** Set by the runtime bootstrap once the config is prepared. */
    val normalizedConfig = AtomicReference<NetworkConfig?>(null)

    fun token(): String? = tokenRef.get()

    fun setToken(token: String?) {
        tokenRef.set(token)
    }

    /** The prepared config, or the compiled one before the bootstrap has run. */
    fun networkConfig(): NetworkConfig = normalizedConfig.get() ?: LDCompiledNetworkConfigProvider.resolvedConfig

    /** A random id made on first use and kept in the app's preferences. */
    fun deviceId(): String {
        val prefs = AppContext.get().getSharedPreferences("ld_sdk_device", android.content.Context.MODE_PRIVATE)
        synchronized(this) {
            prefs.getString("device_id", null)?.let { return it }
            val id = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", id).apply()
            return id
        }
    }
}
