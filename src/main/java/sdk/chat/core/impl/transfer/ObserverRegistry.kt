package sdk.chat.core.impl.transfer

import app.sdk.im.core.transfer.TransferState
import app.transfer.upload.TransferSnapshot
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/** The observers of transfer tasks: each gets its task's snapshots, progress at most once per interval. */
class ObserverRegistry {
    class Entry(
        val taskId: String,
        val intervalMs: Long,
        val listener: (TransferSnapshot) -> Unit,
        val executor: Executor?,
    ) {
        @Volatile var lastAt: Long = 0L
    }

    val observers: MutableMap<String, Entry> = ConcurrentHashMap()

    fun notifyAll(update: TransferSnapshot, runtimeCenter: LDTransferRuntimeCenter) {
        observers.keys.filter { observers[it]?.taskId == update.taskId }.forEach { notify(it, update, replay = false) }
    }

    /** Progress snapshots closer than the interval to the last one are skipped; other states and replays always go. */
    fun notify(observerId: String, snapshot: TransferSnapshot, replay: Boolean) {
        val entry = observers[observerId] ?: return
        val now = System.currentTimeMillis()
        val progress = snapshot.state == TransferState.Uploading || snapshot.state == TransferState.Transferring
        if (!replay && progress && now - entry.lastAt < entry.intervalMs) return
        entry.lastAt = now
        val executor = entry.executor
        if (executor == null) entry.listener(snapshot) else executor.execute { entry.listener(snapshot) }
    }
}
