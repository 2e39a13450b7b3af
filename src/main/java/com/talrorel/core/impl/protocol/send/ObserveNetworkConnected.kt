/*
 * Collects network connectivity and flushes the send manager's retry tasks whenever it reports
 * connected; disconnected values are ignored.
 */
package com.talrorel.core.impl.protocol.send

import app.bootstrap2.NetworkStateHolder
import kotlinx.coroutines.flow.collectLatest

private suspend fun observeNetworkConnected(manager: LDMessageSendManager) {
    NetworkStateHolder.observeConnected().collectLatest { connected ->
        if (connected) {
            manager.flushRetryTasks()
        }
    }
}
