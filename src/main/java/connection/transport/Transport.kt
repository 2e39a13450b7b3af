package connection.transport

import com.imsdk.core.impl.transport.model.TransportResult

/** Sends one encoded frame over the long connection, reporting progress 0..100. */
interface Transport {
    suspend fun sendPayload(bytes: ByteArray, onProgress: (Int) -> Unit): TransportResult
}
