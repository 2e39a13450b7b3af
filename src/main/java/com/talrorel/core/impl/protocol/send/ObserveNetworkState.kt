/*
 * Watches the network info stream and flushes the send manager's retry tasks whenever an emitted
 * info says connected.
 */
package com.talrorel.core.impl.protocol.send

import app.bootstrap2.NetworkStateHolder
import kotlinx.coroutines.flow.collectLatest

private suspend fun observeNetworkState(manager: LDMessageSendManager) {
    NetworkStateHolder.observeInfo().collectLatest { info ->
        if (info.connected) {
            manager.flushRetryTasks()
        }
    }
}
