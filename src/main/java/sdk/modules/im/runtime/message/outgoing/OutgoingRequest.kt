package sdk.modules.im.runtime.message.outgoing

import app.sdk.im.core.message.send.FileParam
import app.sdk.im.core.message.send.MediaParam
import app.sdk.im.core.message.send.ShareCardParam
import app.sdk.im.core.message.send.TextParam

/** One queued send, in the form the send manager takes it. */
sealed class OutgoingRequest {
    data class Text(val value: TextParam) : OutgoingRequest()

    data class Media(val value: MediaParam) : OutgoingRequest()

    data class File(val value: FileParam) : OutgoingRequest()

    data class ShareCard(val value: ShareCardParam) : OutgoingRequest()
}
