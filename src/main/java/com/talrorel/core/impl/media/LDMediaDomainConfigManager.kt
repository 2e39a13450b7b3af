/*
 * Keeps the current media domain config in an atomic reference that starts at a default.
 * refreshFromRemote fetches the upload config and copies its trimmed domain into all three domain
 * fields, then writes the result to memory and to a key-value store.
 * refreshFromRemoteOrRestoreLocal falls back to the stored copy when the remote path returns false
 * or throws. refreshInBackground runs that fallback chain on this object's own scope and logs any
 * failure.
 */
package com.talrorel.core.impl.media

import app.bootstrap2.ScopeManager
import app.log.Logger
import app.media.MediaDomainConfig
import app.net.remote.model.UploadConfig
import app.transfer.upload.result.UploadResult
import storage.prefs.KeyValueStore
import storage.prefs.createKeyValueStore
import app.transfer.model.CoroutineUtils
import com.google.gson.reflect.TypeToken
import com.talrorel.core.impl.network.LDSdkNetworkApiImpl
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference
import kotlin.LazyThreadSafetyMode

object LDMediaDomainConfigManager {

    // 默认常量兜底，避免空域名。
    private val defaultConfig = MediaDomainConfig()

    private val config = AtomicReference(defaultConfig)
    /**
     * Returns the live reference itself, so holders always read the latest value and can also
     * replace it.
     */
    val configRef: AtomicReference<MediaDomainConfig> get() = config
    private val scope by lazy { ScopeManager.createScope() }
    /**
     * The store is created on first use under a lock, so concurrent refreshes share one instance.
     */
    private val store by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createKeyValueStore() }

    suspend fun refreshFromRemote(): Boolean {
        val type = object : TypeToken<UploadConfig>() {}.type
        val result = LDSdkNetworkApiImpl.get<UploadConfig>(
            "sts/upload/config",
            type = type,
        )
        // On failure the method returns false and leaves both memory and the store unchanged.
        return when (result) {
            is UploadResult.Failure -> {
                Logger.error(
                    "LDMediaDomainConfig",
                    CoroutineUtils.logMessage(
                        "MEDIA_DOMAIN",
                        "refresh_fail"
                    ),
                    null
                )
                false

            }

            is UploadResult.Success -> {
                // A null body or null domain becomes an empty string; for example, "  cdn.x  "
                // becomes "cdn.x", while an all-space value is rejected below.
                val domain = result.value?.domain?.trim().orEmpty()
                if (domain.isBlank()) {
                    Logger.error(
                        "LDMediaDomainConfig",
                        CoroutineUtils.logMessage(
                            "MEDIA_DOMAIN",
                            "refresh_fail"
                        ),
                        null
                    )
                    return false
                }
                // The one remote domain fills primary, backup and fallback alike, so after a
                // remote refresh they never differ.
                val newConfig = MediaDomainConfig(
                    primaryDomain = domain,
                    backupDomain = domain,
                    fallbackDomain = domain
                )
                //存入内存中
                config.set(newConfig)
                // Memory is updated before the value is persisted; if put throws, the exception
                // reaches the caller's runCatching, and restoreFromLocal then overwrites memory
                // with the stored value.
                store.put("ld_media_domain_config", newConfig)
                Logger.info(
                    "LDMediaDomainConfig",
                    CoroutineUtils.logMessage(
                        "MEDIA_DOMAIN",
                        "refresh_success"
                    )
                )
                true
            }

        }
    }

    fun refreshInBackground() {
        scope.launch {
            runCatching {
                refreshFromRemoteOrRestoreLocal()
            }.onFailure {
                Logger.error(
                    "LDMediaDomainConfig",
                    CoroutineUtils.logMessage(
                        "MEDIA_DOMAIN",
                        "refresh_fail"
                    ),
                    it
                )
            }
        }
    }

    suspend fun refreshFromRemoteOrRestoreLocal() {
        // Any exception becomes null here, so both null and false lead to the local restore.
        val result = runCatching { refreshFromRemote() }
            .onFailure {
                Logger.error(
                    "LDMediaDomainConfig",
                    CoroutineUtils.logMessage(
                        "MEDIA_DOMAIN",
                        "refresh_fail"
                    ),
                    it
                )
            }.getOrNull()
        if (result == true) {
            return
        }
        //本地恢复
        restoreFromLocal()
    }

    suspend fun restoreFromLocal() {
        // The default config is passed as the value to use when nothing is stored under the key.
        val cached = store.get("ld_media_domain_config", defaultConfig, MediaDomainConfig::class.java)
        // A cached entry is discarded only if all three domains are blank; one non-blank domain
        // keeps it.
        val resolved = if (cached.primaryDomain.isBlank() && cached.backupDomain.isBlank() && cached.fallbackDomain.isBlank()) {
            defaultConfig
        } else {
            cached
        }
        // Memory is always overwritten, even with the default, so any earlier in-memory value is
        // replaced.
        config.set(resolved)
        Logger.info(
            "LDMediaDomainConfig",
            CoroutineUtils.logMessage(
                "MEDIA_DOMAIN",
                "restore_success"
            )
        )
    }
}
