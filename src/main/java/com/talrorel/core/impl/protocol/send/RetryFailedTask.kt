package com.talrorel.core.impl.protocol.send

import app.message.outgoing.MessageTask
import kotlin.NoWhenBranchMatchedException

private suspend fun retryFailedTask(manager: LDMessageSendManager, task: MessageTask) {
    // The status depends on the declaration order of task.type, so reordering its constants
    // changes it.
    manager.repositoryForTask(task).restartOutgoingMessage(
        clientMsgId = task.clientMsgId,
        // the first two task types restart with status 4, the other two with status 1
        sendStatus = when (task.type.ordinal) {
            0, 1 -> 4
            2, 3 -> 1
            else -> throw NoWhenBranchMatchedException()
        },
    )
}
