/*
 * Retries queued sends on the manager whenever the long connection reports the CONNECTED state.
 */
package com.talrorel.core.impl.protocol.send

import com.talrorel.core.impl.protocol.connection.LDConnectionState
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import kotlinx.coroutines.flow.collectLatest

private suspend fun observeConnectionState(manager: LDMessageSendManager) {
    LDWsLongConnectionManager.observeState()
        .collectLatest { state ->
            if (state == LDConnectionState.CONNECTED) {
                // collectLatest cancels this flush if a newer state arrives before it finishes.
                manager.flushRetryTasks()
            }
        }
}
