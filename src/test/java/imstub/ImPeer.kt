package imstub

import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.AuthRequest
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.MessageHeader
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessage
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.net.URI
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * Test peer: a second user played over the IM server replacement's WebSocket (one IMMessage per binary frame),
 * beside the one user the SDK logs in. Collects every frame it receives.
 */
class ImPeer(wsUrl: String, private val token: String) : AutoCloseable {
    /** Frames received and not yet taken by [await]. */
    val frames = LinkedBlockingDeque<IMMessage>()
    var userId: String = ""
        private set

    private val socket = object : WebSocketClient(URI(wsUrl)) {
        override fun onOpen(handshakedata: ServerHandshake?) = Unit
        override fun onMessage(message: String?) = Unit
        override fun onMessage(bytes: ByteBuffer) {
            frames.add(IMMessage.parseFrom(bytes))
        }
        override fun onClose(code: Int, reason: String?, remote: Boolean) = Unit
        override fun onError(ex: Exception?) = Unit
    }

    /** Connects, sends AUTH_REQUEST{token} and waits for a successful LOGIN_RESPONSE. */
    fun login(timeoutMs: Long = 10_000L): ImPeer {
        check(socket.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS)) { "peer could not connect" }
        send(frame(UUID.randomUUID().toString()).setAuthRequest(AuthRequest.newBuilder().setToken(token)).build())
        val response = await(timeoutMs) { it.hasLoginResponse() }.loginResponse
        check(response.success) { "peer login refused" }
        userId = response.user.userId
        return this
    }

    /** Sends a CHAT_MESSAGE to [to] (header.message_id = [messageId]); returns the message id. */
    fun sendChat(to: String, content: String, type: Int = 0, messageId: String = UUID.randomUUID().toString()): String {
        val chat = ChatMessage.newBuilder().setMessageType(type).setSenderId(userId).setReceiverId(to)
            .setContent(content).setTimestamp(System.currentTimeMillis())
        send(frame(messageId).setChatMessage(chat).build())
        return messageId
    }

    fun send(frame: IMMessage) = socket.send(frame.toByteArray())

    /** Takes the first received frame (earlier ones included) that matches [predicate]; fails after [timeoutMs]. */
    fun await(timeoutMs: Long = 10_000L, predicate: (IMMessage) -> Boolean): IMMessage {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            frames.firstOrNull(predicate)?.let { if (frames.remove(it)) return it }
            check(System.currentTimeMillis() < end) { "no matching frame in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    override fun close() = socket.closeBlocking()

    companion object {
        /** The server's single-chat conversation id: "d:<a>_<b>", the ids sorted as strings. */
        fun convId(a: String, b: String): String = ImWsServer.convId(a, b)

        private fun frame(id: String) = IMMessage.newBuilder()
            .setHeader(MessageHeader.newBuilder().setMessageId(id).setTimestamp(System.currentTimeMillis()))
    }
}
