/*
 * Sends raw bytes over the shared websocket long connection, reporting progress 20 before the
 * connection check and 100 after a successful send. A missing connection and a rejected send both
 * throw the same CONNECTION_UNAVAILABLE error. On success the result carries neither an envelope
 * nor a task id.
 */
package connection.transport

import com.imsdk.core.impl.transport.model.TransportResult
import app.transfer.model.CoroutineUtils
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager

object ConnectionTransport : Transport {

    override suspend fun sendPayload(
        bytes: ByteArray,
        onProgress: (Int) -> Unit
    ): TransportResult {

        onProgress(20)

        val connection = LDWsLongConnectionManager

        if (!connection.isConnected()) {
            throw CoroutineUtils.sdkError(
                LDSdkError.CONNECTION_UNAVAILABLE,
                "ConnTransport"
            )
        }

        val sent = connection.sendPayload(bytes)

        if (!sent) {
            throw CoroutineUtils.sdkError(
                LDSdkError.CONNECTION_UNAVAILABLE,
                "ConnTransport"
            )
        }

        onProgress(100)

        // 🔥 语义：纯送达，不返回 envelope
        return TransportResult(
            envelope = null,
            taskId = null
        )
    }
}
