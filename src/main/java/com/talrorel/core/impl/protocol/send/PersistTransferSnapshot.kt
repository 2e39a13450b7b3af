/*
 * Stores an upload snapshot in the task's repository: attachment metadata first, then the
 * message's stage and progress.
 */
package com.talrorel.core.impl.protocol.send

import app.message.outgoing.MessageTask
import app.transfer.upload.TransferSnapshot

private suspend fun persistTransferSnapshot(
    manager: LDMessageSendManager,
    task: MessageTask,
    snapshot: TransferSnapshot,
    progress: Int,
    stage: Int?,
) {
    // Skipped for null or blank paths; null snapshot fields fall back to the task's values.
    snapshot.localPath?.takeIf { it.isNotBlank() }?.let {
        manager.repositoryForTask(task).updateOutgoingAttachmentMeta(
            task.clientMsgId,
            null,
            it,
            null,
            snapshot.stage ?: task.stage,
            snapshot.progress ?: task.progress,
            snapshot.sizeBytes ?: task.sizeBytes,
        )
    }
    // Uses the stage and progress arguments rather than the snapshot's; a null stage throws.
    manager.repositoryForTask(task).syncConversationMessages(
        task.clientMsgId,
        stage!!,
        progress,
    )
}
