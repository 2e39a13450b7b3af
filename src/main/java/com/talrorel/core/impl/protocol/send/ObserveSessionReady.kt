/*
 * Hands each ready user id emitted by the session coordinator to the send manager's
 * failStaleTasks.
 */
package com.talrorel.core.impl.protocol.send

import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import kotlinx.coroutines.flow.collectLatest

private suspend fun observeSessionReady(manager: LDMessageSendManager) {
    LDSdkSessionCoordinator.observeReadyUserId().collectLatest {
        manager.failStaleTasks(it)
    }
}
