/*
 * Lets a coroutine wait for the ACK of a msgId. awaitAck first looks in ackTimestamps for a recent
 * arrival. If there is none, it registers a CompletableDeferred in pendingAcks and waits until
 * that completes or the timeout ends. Nothing here completes the deferred or writes ackTimestamps.
 * clear() drops all state.
 */
package com.talrorel.core.impl.protocol.receive

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * ACK 等待器
 *
 * pendingAcks 以 `[waitId]:[senderId]|[msgId]` 复合 string 作键，登记正在等待的 ACK。
 * ackTimestamps 按 msgId 记录已到达 ACK 的时刻；awaitAck 在注册前后各自查一次，
 * 超过 30s 视为陈旧并移除。
 */
object LDAckAwaiter {
    val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    private val waitIds = AtomicLong()

    /** 已到达的 ACK：msgId -> arrivalTime，超过 30s 视为陈旧 */
    val ackTimestamps = ConcurrentHashMap<String, Long>()

    suspend fun awaitAck(fromFriendId: String?, msgId: String, timeoutMs: Long): Boolean {
        // The increasing wait id makes each key unique, so two concurrent waits on the same sender
        // and msgId get separate entries rather than overwriting each other.
        val key = "${waitIds.incrementAndGet()}:${(fromFriendId ?: "").trim()}|${msgId}"

        if (isFresh(msgId, System.currentTimeMillis())) return true

        val deferred = CompletableDeferred<Unit>()
        pendingAcks[key] = deferred

        try {
            // Checked again after registering, because an ACK recorded between the first check and
            // the put would otherwise be missed and the wait would run to its timeout.
            if (isFresh(msgId, System.currentTimeMillis())) return true
            val result = withTimeoutOrNull(timeoutMs) { deferred.await() }
            return result != null
        } finally {
            // Runs on a fresh return, on a timeout and on cancellation alike.
            pendingAcks.remove(key)
        }
    }

    fun clear() {
        pendingAcks.clear()
        ackTimestamps.clear()
    }

    fun isFresh(key: String, nowMs: Long): Boolean {
        val ts = ackTimestamps[key] ?: return false
        // The window includes its end: ts 1000 is still fresh at now 31000 and stale at 31001.
        // remove(key, ts) deletes only that exact value, so a newer timestamp stored meanwhile
        // survives.
        return if (nowMs - ts <= 30000L) true else {
            ackTimestamps.remove(key, ts)
            false
        }
    }
}
