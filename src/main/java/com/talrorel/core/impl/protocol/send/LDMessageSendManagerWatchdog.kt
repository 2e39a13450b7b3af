package com.talrorel.core.impl.protocol.send

import app.message.outgoing.MessageTask
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.toSdkException
import com.talrorel.core.impl.transfer.LDTransferManager
import kotlinx.coroutines.delay

internal suspend fun LDMessageSendManager.startWatchdog(task: MessageTask) {
    delay(timeoutMillis(task.type))
    val current = findTask(task.taskId) ?: return
    // Tasks that already finished within the timeout are left untouched.
    if (current.status == LDSendTaskStatus.SUCCESS || current.status == LDSendTaskStatus.FAILED) {
        return
    }
    // Stop the running job and its transfer before reporting the timeout as a failure.
    // Leaves watchdogJobs first, so the run's cleanup does not cancel this report.
    watchdogJobs.remove(task.taskId)
    runningJobs.remove(task.taskId)?.cancel()
    LDTransferManager.cancelTask(task.taskId)
    handleFailure(
        task = current,
        throwable = LDSdkError.SEND_TIMEOUT.toSdkException("MsgSendManager"),
        listener = listeners[task.taskId] ?: {}
    )
}
