package app.sdk.core.impl.bootstrap

import app.chat.api.ChatMessageApi
import app.connection.recovery.ConnectionManager
import app.metrics.MetricsSource
import app.sdk.common.api.config.SdkConfig
import app.transfer.scope.Scoped

/** The managers LDClientImpl builds once per initialization and hands out. */
data class AppContainer(
    val messageGateway: ChatMessageApi,
    val contactService: SdkConfig,
    val runtimeHandle: MetricsSource,
    val connectionManager: ConnectionManager,
    val uploadScope: Scoped,
)
