/*
 * Runs one heartbeat probe. It registers a deferred under a new id, calls probe to send, then
 * waits until the deferred completes or the timeout ends. The entry is always removed afterwards.
 */
package com.talrorel.core.impl.protocol.receive

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap

/**
 * 心跳探测等待器
 *
 * 每次探测分配递增 id 并登记等待；探测发送失败立即返回 false，
 * 否则在超时内等待回执，结束后移除登记。
 */
object LDHeartbeatAwaiter {
    val pendingProbes = ConcurrentHashMap<Long, CompletableDeferred<Unit>>()

    val probeCounter = java.util.concurrent.atomic.AtomicLong(0)

    suspend fun awaitProbe(timeoutMs: Long, probe: () -> Boolean): Boolean {
        val id = probeCounter.incrementAndGet()
        val deferred = CompletableDeferred<Unit>()
        pendingProbes[id] = deferred

        try {
            // A thrown exception counts as a failed send, just like false.
            val sendOk = runCatching { probe() }.getOrDefault(false)
            if (!sendOk) return false

            // A zero or negative timeout is raised to 1 ms, so withTimeoutOrNull still waits
            // briefly.
            return withTimeoutOrNull(timeoutMs.coerceAtLeast(1L)) { deferred.await() } != null
        } finally {
            pendingProbes.remove(id)
        }
    }
}
