package app.im.protocol.encode

import app.message.outgoing.MessageTask

/** Encodes the client's IM frames; DefaultMessageCodec is the implementation. */
interface MessageCodec {
    fun buildAuthMessage(token: String): ByteArray
    fun buildPingMessage(): ByteArray
    fun buildChatMessage(
        task: MessageTask,
        fileUrl: String?,
        thumbnailUrl: String?,
        mimeType: String?,
        size: Long?,
        width: Int?,
        height: Int?
    ): ByteArray
}
