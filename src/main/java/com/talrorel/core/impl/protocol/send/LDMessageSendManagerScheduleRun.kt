/*
 * Waits out a positive delay, then runs the task, preferring the listener registered for its id
 * over the scheduled one.
 */
package com.talrorel.core.impl.protocol.send

import app.message.outgoing.OutgoingMessageEvent
import kotlinx.coroutines.delay

private suspend fun LDMessageSendManager.scheduleRun(
    delayMs: Long,
    taskId: String,
    scheduledListener: (OutgoingMessageEvent) -> Unit
) {
    if (delayMs > 0) {
        delay(delayMs)
    }
    runTask(taskId, listeners[taskId] ?: scheduledListener)
}
