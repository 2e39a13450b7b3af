/*
 * Keeps upload state: a map of transfer snapshots by key in a StateFlow with a read-only view, a
 * concurrent map of Long values by key, and a stream of snapshot events with a read-only view.
 */
package app.transfer.upload

import app.transfer.model.CoroutineUtils
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap

internal class UploadState {
    /**
     * A StateFlow only emits when the new value differs by equality, so updates must assign a new
     * map.
     */
    val pendingUploads: MutableStateFlow<Map<String, TransferSnapshot>> =
        MutableStateFlow<Map<String, TransferSnapshot>>(emptyMap())
    val pendingUploadsFlow: StateFlow<Map<String, TransferSnapshot>> =
        CoroutineUtils.asStateFlow<Map<String, TransferSnapshot>>(pendingUploads)
    val lengthsByKey: ConcurrentHashMap<String, Long> = ConcurrentHashMap<String, Long>()
    /**
     * No replay and a buffer of 32 that drops the oldest event: emits never suspend, late
     * collectors miss earlier events, and a slow collector loses the oldest queued ones.
     */
    val uploadEvents: MutableSharedFlow<TransferSnapshot> =
        MutableSharedFlow<TransferSnapshot>(0, 32, BufferOverflow.DROP_OLDEST)
    val uploadEventFlow: SharedFlow<TransferSnapshot> =
        CoroutineUtils.asSharedFlow<TransferSnapshot>(uploadEvents)
}
