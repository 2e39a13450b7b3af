package com.talrorel.core.impl.client

import app.bootstrap2.SdkContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object LDRuntimeConnectionService {
    /** Starts the long connection and keeps observing its state until the runtime scope ends. */
    suspend fun connect() {
        val manager = SdkContainer.current.connectionManager
        manager.connect()
        manager.getConnectionState().collect { }
    }

    fun ensureStarted(scope: CoroutineScope) {
        // Keeps observeState subscribed until the scope is cancelled; values are ignored.
        scope.launch {
            SdkContainer.current.connectionManager.getConnectionState().collect { }
        }
    }
}
