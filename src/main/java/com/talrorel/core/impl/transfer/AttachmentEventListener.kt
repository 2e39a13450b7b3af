/*
 * Wraps an event callback so that every event reaches the wrapped listener, and a Finished event
 * also launches param.handleFinished in UploadScope.scope first.
 */
package com.talrorel.core.impl.transfer

import app.sdk.core.common.transfer.event.TransferEvent
import app.transfer.upload.TransferParam
import app.transfer.upload.UploadScope
import kotlinx.coroutines.launch

internal class AttachmentEventListener(
    private val listener: (TransferEvent) -> Unit,
    private val param: TransferParam,
) : (TransferEvent) -> Unit {
    override fun invoke(event: TransferEvent) {
        if (event is TransferEvent.Finished) {
            // 下载完成后在后台交由附件参数处理，结果不影响事件转发
            UploadScope.scope.launch {
                param.handleFinished(event)
            }
        }
        // Runs right away, without waiting for the launched job.
        listener(event)
    }
}
