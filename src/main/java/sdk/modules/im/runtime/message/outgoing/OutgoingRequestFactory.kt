/*
 * Builds the send manager's OutgoingRequest from the app's SendMessageParam. create resolves a
 * sender, stamps one client time and parses the local uri of image, audio, video and file params.
 * It then hands the param to MessageBuilder and copies the record it returns into a TextParam,
 * MediaParam or FileParam, depending on the payload kind. Ids, receiver, extra, reply and type
 * always come from the built record; the conversation id and client time come from here. Only
 * media and file requests carry the parsed uri.
 */
package sdk.modules.im.runtime.message.outgoing

import android.net.Uri
import android.webkit.MimeTypeMap
import app.chat.outgoing.SendMessageParam
import app.message.outgoing.MessageBuilder
import app.message.outgoing.OutgoingPayload
import app.sdk.im.core.message.send.FileParam
import app.sdk.im.core.message.send.MediaParam
import app.sdk.im.core.message.send.TextParam
import com.talrorel.core.impl.chat.LDMessageManagerImpl

/** Turns the app's send param into the send manager's request, through MessageBuilder's record. */
class OutgoingRequestFactory(private val builder: MessageBuilder) {
    /**
     * conversationId is used as given and is not read from the built record.
     */
    fun create(param: SendMessageParam, conversationId: String): OutgoingRequest {
        // This sender is passed to builder.build only; each param below takes senderId from the
        // built record instead.
        val senderId = LDMessageManagerImpl.resolveSenderId("")
        // The time is read once before building, so clientTime is taken from this moment and not
        // from the record.
        val clientTime = System.currentTimeMillis()
        // Only the four attachment params carry a local uri. Any other param, or a null string,
        // leaves localUri null, because Uri.parse runs only on a non-null value.
        val localUri = when (param) {
            is SendMessageParam.Image -> param.localUri
            is SendMessageParam.Audio -> param.localUri
            is SendMessageParam.Video -> param.localUri
            is SendMessageParam.File -> param.localUri
            else -> null
        }?.let(Uri::parse)
        // Each payload kind maps to one request kind: Content to Text, Media to Media and File to
        // File.
        return when (val payload = builder.build(param, senderId)) {
            is OutgoingPayload.Content -> payload.record.let {
                // A null record content becomes an empty string, and mentions are reduced to their
                // user ids.
                OutgoingRequest.Text(
                    TextParam(
                        messageId = it.clientMsgId,
                        conversationId = conversationId,
                        senderId = it.senderId,
                        receiverId = it.receiverId,
                        content = it.content.orEmpty(),
                        clientTime = clientTime,
                        extra = it.extra,
                        replyInfo = it.reply,
                        mentions = it.at.map { mention -> mention.userId },
                        messageType = it.type,
                    )
                )
            }
            is OutgoingPayload.Media -> payload.record.let {
                // The MIME type and remote url come from the record's attachment fields, while the
                // uri is the one parsed above.
                OutgoingRequest.Media(
                    MediaParam(
                        messageId = it.clientMsgId,
                        conversationId = conversationId,
                        senderId = it.senderId,
                        receiverId = it.receiverId,
                        content = it.content,
                        clientTime = clientTime,
                        extra = it.extra,
                        replyInfo = it.reply,
                        messageType = it.type,
                        mimeType = it.attachmentMimeType,
                        uri = localUri,
                        remoteUrl = it.attachmentRawUrl,
                    )
                )
            }
            is OutgoingPayload.File -> payload.record.let {
                // The file keeps its own name (its uri's last segment) and the type that the name's extension gives.
                val fileName = localUri?.lastPathSegment
                // For example, a uri ending in "Report.PDF" gives the extension "PDF", lowercased
                // to "pdf" for the lookup. A name without a dot passes an empty extension.
                val mimeType = fileName?.substringAfterLast('.', "")?.let { ext -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase()) }
                // The type found from the name wins. The record's attachmentMimeType is used only
                // when there is no uri or the lookup returns null.
                OutgoingRequest.File(
                    FileParam(
                        messageId = it.clientMsgId,
                        conversationId = conversationId,
                        senderId = it.senderId,
                        receiverId = it.receiverId,
                        content = it.content,
                        clientTime = clientTime,
                        extra = it.extra,
                        replyInfo = it.reply,
                        messageType = it.type,
                        mimeType = mimeType ?: it.attachmentMimeType,
                        uri = localUri,
                        remoteUrl = it.attachmentRawUrl,
                        fileName = fileName,
                    )
                )
            }
        }
    }
}
