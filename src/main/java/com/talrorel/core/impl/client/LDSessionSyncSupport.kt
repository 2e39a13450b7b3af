package com.talrorel.core.impl.client

import app.sdk.base.internal.runtime.ListenerRegistry
import com.talrorel.core.common.event.AppEvent

/** Hands network changes and SDK push events on to the runtime listeners added through addListener. */
internal object LDSessionSyncSupport {
    fun onNetworkChanged(connected: Boolean) {
        ListenerRegistry.state.listeners.forEach { listener ->
            runCatching { listener.onNetworkChanged(connected) }.onFailure { debugLog("listener.network failed: ${it.message}") }
        }
    }

    fun onPushEvent(event: AppEvent) {
        ListenerRegistry.state.listeners.forEach { listener ->
            runCatching { listener.onPushEvent(event) }.onFailure { debugLog("listener.push failed: ${it.message}") }
        }
    }
}
