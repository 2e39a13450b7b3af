package app.helper.base

import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage

/** One decoded IMMessage frame; body is the whole envelope (header and body oneof). */
class Frame(val body: IMMessage)

/** Decodes a received frame; null when the bytes are not an IMMessage. */
fun parseFrame(bytes: ByteArray): Frame? = runCatching { Frame(IMMessage.parseFrom(bytes)) }.getOrNull()
