package sdk.chat.core.impl.transfer

import app.transfer.upload.TransferSnapshot
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.ConcurrentHashMap

/** The transfer tasks' latest snapshots, the end time of finished ones, and the stream of every snapshot. */
class LDTransferRuntimeCenter {
    val states = MutableStateFlow<Map<String, TransferSnapshot>>(emptyMap())
    val terminalAt: MutableMap<String, Long> = ConcurrentHashMap()
    /** Finished tasks stay readable for 10 minutes. */
    val terminalRetentionMs: Long = 10 * 60 * 1000L
    val updateSink = MutableSharedFlow<TransferSnapshot>(0, 256, BufferOverflow.DROP_OLDEST)
    val updates: Flow<TransferSnapshot> get() = updateSink
}
