/*
 * Performs one-time startup of the SDK behind the BootstrapApi interface. createClient moves an
 * atomic state from NOT_INITIALIZED through INITIALIZING to INITIALIZED, and only the caller that
 * wins the compare-and-set runs setup. Setup rebuilds the shared service container, binds the
 * Android Application, swaps in a fresh root Job, stores the config, calls start() and restores a
 * persisted session, connecting only when one was restored. Any failure goes through
 * resetInitState, which clears the container, job, config and flags so a later createClient can
 * run setup again. The accessor members call ensureContainer before reading the container.
 */
package com.talrorel.core.impl.client

import android.app.Application
import android.content.Context
import app.bootstrap.AppConfig
import app.bootstrap.BootstrapApi
import app.bootstrap.transport.TransportInfo
import app.metrics.MetricsSource
import app.chat.api.ChatMessageApi
import app.sdk.core.impl.bootstrap.AppContainer
import app.bootstrap2.ConfigHolder
import app.bootstrap2.ScopeManager
import app.bootstrap2.SdkContainer
import app.bootstrap2.start
import app.chat.send.ChatMessageGateway
import app.log.Logger
import app.sdk.core.impl.state.InitFlagHolder
import app.transfer.upload.UploadScope
import app.transfer.model.CoroutineUtils
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.connection.LDConnectionManagerImpl
import com.talrorel.core.impl.contact.LDContactManagerImpl
import com.talrorel.core.impl.conversation.LDConversationManagerImpl
import com.talrorel.core.impl.session.LDSdkSessionLifecycleManager
import com.talrorel.core.impl.storage.user.LDSettingsManagerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import base.android.app.AppContext
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class LDClientImpl : BootstrapApi {

    enum class InitState {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    /**
     * Guards createClient; INITIALIZING makes concurrent callers fail fast, and any setup failure
     * returns it to NOT_INITIALIZED.
     */
    private val initState = AtomicReference(InitState.NOT_INITIALIZED)
    /**
     * Cleared by resetInitState, so the next ensureContainer builds a fresh container.
     */
    private val containerReady = AtomicBoolean(false)

    private companion object {
        private const val TAG = "LDClientImpl"

        // Falls back to the cause's message when no explicit message is given.
        private fun createInitError(details: String, message: String? = null, cause: Throwable? = null): LDSdkException {
            // Every init failure carries SDK_INITIALIZE_FAILED; detail says where setup stopped.
            return LDSdkException(
                sdkError = LDSdkError.SDK_INITIALIZE_FAILED,
                rawMessage = message ?: cause?.message,
                detail = details,
                cause = cause
            )
        }
    }

    /**
     * Building the container at construction lets the accessor members work before createClient is
     * called.
     */
    init {
        ensureContainer()
    }

    override fun createClient(context: Context, config: AppConfig): Result<Unit> {
        // Applied before the state check, so even calls that are skipped still update the logger
        // config.
        config.logConfig?.let { Logger.config.set(it) }
        when (initState.get()) {
            InitState.INITIALIZED -> {
                Logger.info(TAG, CoroutineUtils.initFlowMessage("INIT_FLOW", "skip", "reason" to "already_initialized"))
                return Result.success(Unit)
            }

            InitState.INITIALIZING -> {
                Logger.info(TAG, CoroutineUtils.initFlowMessage("INIT_FLOW", "skip", "reason" to "initialization_in_progress"))
                return Result.failure(LDSdkException(LDSdkError.SDK_INITIALIZING))
            }

            InitState.NOT_INITIALIZED -> {
                // Two callers can both read NOT_INITIALIZED; only the one whose compare-and-set
                // succeeds continues, and the other gets SDK_INITIALIZING.
                if (!initState.compareAndSet(InitState.NOT_INITIALIZED, InitState.INITIALIZING)) {
                    Logger.info(TAG, CoroutineUtils.initFlowMessage("INIT_FLOW", "skip", "reason" to "initialization_raced"))
                    return Result.failure(LDSdkException(LDSdkError.SDK_INITIALIZING))
                }
            }
        }

        return runCatching {
            // A previous failed attempt may have nulled the container, so it is rebuilt before
            // use.
            ensureContainer()
            // Readiness stays false for the whole setup and becomes true only after every step
            // returns.
            InitFlagHolder.ready.set(false)
            Logger.info(TAG, CoroutineUtils.initFlowMessage("INIT_FLOW", "start"))
            // This return leaves createClient directly and bypasses the fold below, so
            // resetInitState is called here explicitly.
            if (!initApplication(context)) {
                val error = createInitError("LDClient initialize failed: application context is required", "Utils.init failed")
                resetInitState(error)
                return Result.failure(error)
            }
            val oldJob = ScopeManager.currentJob.get()
            val newJob = Job()
            // If another thread replaced the job between the read and this swap, the new job is
            // cancelled and the other thread's job is kept.
            if (ScopeManager.currentJob.compareAndSet(oldJob, newJob)) {
                oldJob?.cancel()
                ScopeManager.cancelRootlessChildren()
            } else {
                newJob.cancel()
            }
            ConfigHolder.config.set(config)
            // The log config is applied here only the first time after a reset; resetInitState
            // sets the flag back to false.
            if (ConfigHolder.configured.compareAndSet(false, true)) {
                config.logConfig?.let { Logger.config.set(it) }
            }
            LDSettingsManagerImpl.applySettings(config)
            start()
            // Runs after start(); a failed restore is logged but does not fail initialization.
            restoreSessionAndStartConnection()
            InitFlagHolder.ready.set(true)
            initState.set(InitState.INITIALIZED)
            Logger.info(TAG, CoroutineUtils.initFlowMessage("INIT_FLOW", "success"))
        }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { error ->
                val sdkError = createInitError("LDClient initialize failed", cause = error)
                resetInitState(sdkError)
                Result.failure(sdkError)
            }
        )
    }
    override fun isInitialized(): Boolean =
        initState.get() == InitState.INITIALIZED
    override val config: ChatMessageApi
        get() {
            ensureContainer()
            return SdkContainer.current.messageGateway
        }
    override fun getTransport(): TransportInfo {
            ensureContainer()
            return LDRuntimeManagerImpl
        }
    override val metrics: MetricsSource
        get() {
            ensureContainer()
            return SdkContainer.current.runtimeHandle
        }

    private fun initApplication(context: Context): Boolean {
        // The safe cast yields null when applicationContext is not an Application, and init then
        // aborts with false.
        val app = context.applicationContext as? Application
        if (app == null) {
            Logger.error(TAG, "Utils.init skipped: invalid application context, sdk init aborted", null)
            return false
        }

        // An exception from AppContext.setup is logged and turned into false instead of
        // propagating.
        return runCatching { AppContext.setup(app) }
            .onFailure { error -> Logger.error(TAG, "Utils.init failed: ${error.message.orEmpty()}", error) }
            .isSuccess
    }

    private fun ensureContainer() {
        // Double-checked locking; both the flag and the reference are checked because
        // resetInitState nulls the reference separately.
        if (containerReady.get() && SdkContainer.containerRef.get() != null) return
        synchronized(this) {
            if (containerReady.get() && SdkContainer.containerRef.get() != null) return
            SdkContainer.containerRef.set(
                AppContainer(
                    messageGateway = ChatMessageGateway(),
                    contactService = LDContactManagerImpl,
                    runtimeHandle = LDConversationManagerImpl,
                    connectionManager = LDConnectionManagerImpl(),
                    uploadScope = UploadScope
                )
            )
            containerReady.set(true)
        }
    }

    /**
     * After this runs, the next ensureContainer creates new ChatMessageGateway and
     * LDConnectionManagerImpl instances.
     */
    private fun resetInitState(error: Throwable) {
        initState.set(InitState.NOT_INITIALIZED)
        containerReady.set(false)
        InitFlagHolder.ready.set(false)
        ScopeManager.currentJob.getAndSet(null)?.cancel()
        ScopeManager.cancelRootlessChildren()
        ConfigHolder.configured.set(false)
        // The config is replaced with a default AppConfig rather than null.
        ConfigHolder.config.set(AppConfig())
        SdkContainer.containerRef.set(null)
        Logger.error(TAG, CoroutineUtils.initFlowMessage("INIT_FLOW", "fail", "reason" to "bootstrap_exception", "message" to error.message.orEmpty()), error)
    }

    private fun restoreSessionAndStartConnection() {
        val result = runCatching {
            // runBlocking holds the calling thread until the restore finishes on the IO
            // dispatcher.
            runBlocking(Dispatchers.IO) { LDSdkSessionLifecycleManager.restorePersistedSessionOnInitialize() }
        }
        result.onFailure { error ->
            Logger.warn(TAG, CoroutineUtils.initFlowMessage("INIT_FLOW", "session_restore_fail", "message" to error.message.orEmpty()), error)
        }
        // A thrown restore counts as not restored, so no connection is started.
        val restored = result.getOrDefault(false)
        if (restored) {
            SdkContainer.current.connectionManager.connect()
        }
        Logger.info(TAG, CoroutineUtils.initFlowMessage("INIT_FLOW", "session_restore_done", "restored" to restored))
    }

    override fun version(): String =
        "2.2.1"
}
