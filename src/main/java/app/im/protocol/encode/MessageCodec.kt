package app.im.protocol.encode

/** Encodes the client's IM frames; DefaultMessageCodec is the implementation. */
interface MessageCodec {
    fun buildAuthMessage(token: String): ByteArray
    fun buildPingMessage(): ByteArray
}
