/*
 * Describes an outgoing send request as a sealed hierarchy. Every concrete param extends Message,
 * so a when over it is exhaustive. Each subclass supplies a target, an optional quoted message,
 * extra and an optional client message id, and conversationId and receiverId are derived from the
 * target. The variants differ only in their content field.
 */
package app.chat.outgoing

import app.chat.message.ChatMessage
import com.talrorel.core.common.chat.mention.Mention
import com.talrorel.core.common.chat.payload.LDShareCardPayload
import app.sdk.im.api.chat.target.MessageTarget

/**
 * What the app asks to send. [message] is the quoted message (reply), if any; media params carry
 * the local file to upload.
 */
sealed class SendMessageParam {
    /**
     * conversationId and receiverId are both read from this, and receiverId is null unless the
     * target is a MessageTarget.Chat.
     */
    abstract val target: MessageTarget
    abstract val message: ChatMessage?
    abstract val extra: String?
    abstract val clientMessageId: String?

    val conversationId: String
        get() = target.conversationId

    /** The peer of a single chat. */
    val receiverId: String?
        get() = (target as? MessageTarget.Chat)?.userId

    /** Every param is a message param; the gateway reads target and client id through it. */
    sealed class Message : SendMessageParam()

    /**
     * mentions defaults to empty, so a plain text send needs only target and text.
     */
    data class Text(
        override val target: MessageTarget,
        val text: String,
        val mentions: List<Mention> = emptyList(),
        override val message: ChatMessage? = null,
        override val extra: String? = null,
        override val clientMessageId: String? = null,
    ) : Message()

    /**
     * Image, Audio, Video and File share one shape, and only the class tells which media kind
     * localUri holds.
     */
    data class Image(
        override val target: MessageTarget,
        val localUri: String,
        override val message: ChatMessage? = null,
        override val extra: String? = null,
        override val clientMessageId: String? = null,
    ) : Message()

    data class Audio(
        override val target: MessageTarget,
        val localUri: String,
        override val message: ChatMessage? = null,
        override val extra: String? = null,
        override val clientMessageId: String? = null,
    ) : Message()

    data class Video(
        override val target: MessageTarget,
        val localUri: String,
        override val message: ChatMessage? = null,
        override val extra: String? = null,
        override val clientMessageId: String? = null,
    ) : Message()

    /**
     * This is the nested param class, not java.io.File; inside SendMessageParam the name File
     * refers to it.
     */
    data class File(
        override val target: MessageTarget,
        val localUri: String,
        override val message: ChatMessage? = null,
        override val extra: String? = null,
        override val clientMessageId: String? = null,
    ) : Message()

    /**
     * Carries a structured LDShareCardPayload instead of text or a local file.
     */
    data class ShareCard(
        override val target: MessageTarget,
        val payload: LDShareCardPayload,
        override val message: ChatMessage? = null,
        override val extra: String? = null,
        override val clientMessageId: String? = null,
    ) : Message()

    /**
     * Custom has no content field, so anything beyond the shared fields can only travel in extra.
     */
    data class Custom(
        override val target: MessageTarget,
        override val message: ChatMessage? = null,
        override val extra: String? = null,
        override val clientMessageId: String? = null,
    ) : Message()
}
