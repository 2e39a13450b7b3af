package sdk.chat.core.impl.transfer

import app.sdk.core.impl.transfer.TransferState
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
    /** When each task's first snapshot came by; tasks gone from the runtime center's states are dropped. */
    private val startedAt: MutableMap<String, Long> = ConcurrentHashMap()

    fun notifyAll(update: TransferSnapshot, runtimeCenter: LDTransferRuntimeCenter) {
        val started = startedAt.getOrPut(update.taskId) { System.currentTimeMillis() }
        startedAt.keys.retainAll(runtimeCenter.states.value.keys + update.taskId)
        val stamped = update.copy(startedAt = started, finishedAt = runtimeCenter.terminalAt[update.taskId]?.takeIf { update.stage == 4 })
        observers.keys.filter { observers[it]?.taskId == update.taskId }.forEach { notify(it, stamped, replay = false) }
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
