/*
 * Forwards every BootstrapApi member to an implementation found through ServiceLoader on first use
 * and stored in BootstrapHolder.cache, so callers can use this object as if it were that
 * implementation. Each member call goes through resolveDelegate, which returns the cached instance
 * when present and otherwise loads, caches and returns the first registered provider's result.
 */
package app.bootstrap

import android.content.Context
import app.bootstrap.holder.BootstrapHolder
import app.bootstrap.transport.TransportInfo
import app.chat.api.ChatMessageApi
import app.metrics.MetricsSource
import com.talrorel.core.common.sdk.internal.ILDClientBootstrapProvider
import java.util.ServiceLoader

/**
 * Delegate wrapping the underlying LDClient bootstrap implementation. The implementation is
 * resolved lazily via ServiceLoader at runtime and cached in [BootstrapHolder].
 */
object BootstrapDelegate : BootstrapApi {
    /**
     * Double-checked lookup: the unlocked read serves every call after the first, and only a cache
     * miss takes the lock on BootstrapHolder.
     */
    fun resolveDelegate(): BootstrapApi {
        val existing = BootstrapHolder.cache.get()
        if (existing != null) return existing
        synchronized(BootstrapHolder) {
            // Re-read under the lock because another thread may have filled the cache between the
            // first check and acquiring the lock.
            val cached = BootstrapHolder.cache.get()
            if (cached != null) return cached
            // With no provider registered this throws and caches nothing, so the next call repeats
            // the lookup.
            val provider = ServiceLoader.load(ILDClientBootstrapProvider::class.java)
                .iterator()
                .asSequence()
                .firstOrNull()
                ?: throw IllegalStateException(
                    "LDClient not initialized. Provide an ILDClientBootstrapProvider implementation."
                )
            val api = provider.get()
            BootstrapHolder.cache.set(api)
            return api
        }
    }
    override fun isInitialized(): Boolean = resolveDelegate().isInitialized()

    override val config: ChatMessageApi
        get() = resolveDelegate().config

    override fun version(): String = resolveDelegate().version()

    override fun createClient(context: Context, config: AppConfig): Result<Unit> =
        resolveDelegate().createClient(context, config)

    override fun getTransport(): TransportInfo = resolveDelegate().getTransport()

    override val metrics: MetricsSource
        get() = resolveDelegate().metrics
}
