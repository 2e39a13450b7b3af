package app.transfer.upload

import app.chat.api.MessageActionManager
import app.log.Logger
import app.sdk.core.api.message.attachment.AttachmentLocalUri
import app.sdk.core.common.transfer.event.TransferEvent

/** A message's attachment being downloaded: once the file is there, it becomes the attachment's local uri. */
class TransferParam(
    private val messageId: String,
    private val messages: MessageActionManager,
) {
    suspend fun handleFinished(event: TransferEvent.Finished) {
        // A failure is logged, not thrown: this runs detached from the download's listener.
        messages.updateAttachmentLocalUri(AttachmentLocalUri(messageId, event.path)).onFailure {
            Logger.warn("TransferParam", "attachment localUri update failed messageId=$messageId", it)
        }
    }
}
