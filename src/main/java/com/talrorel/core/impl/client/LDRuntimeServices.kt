package com.talrorel.core.impl.client

import app.bootstrap2.SdkContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object LDRuntimeConnectionService {
    fun ensureStarted(scope: CoroutineScope) {
        // Keeps observeState subscribed until the scope is cancelled; values are ignored.
        scope.launch {
            SdkContainer.current.connectionManager.observeState().collect { }
        }
    }
}
