/*
 * Watches network readiness and decides whether to ask ConnectionRecovery for a recovery. While
 * the readiness checks fail, it stamps interruption times into the shared ConnectionRecovery
 * timestamps. Once they pass, it compares those stamps with the clock, clears them and calls
 * attemptRecovery with the verdict.
 */
package com.talrorel.core.impl.connection

import android.os.SystemClock
import app.connection.recovery.ConnectionRecovery
import app.bootstrap2.NetworkStateHolder
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeRecoveryReadiness() {
    // Combine re-emits whenever either network source changes, and distinctUntilChanged then drops
    // readiness values equal to the previous one.
    combine(
        NetworkStateHolder.stateFlow.asStateFlow(),
        NetworkStateHolder.observeConnected()
    ) { net, active -> ConnectionRecovery.RuntimeReadiness(net.isConnected, net.hasConnected, active) }
        .distinctUntilChanged()
        .collect { ready ->
            if (!ready.isForeground) {
                val now = SystemClock.elapsedRealtime()
                // compareAndSet from 0 only stamps when nothing is recorded, so the earliest
                // interruption time is kept.
                ConnectionRecovery.lastAttemptTime.compareAndSet(0L, now)
                ConnectionRecovery.lastSuccessTime.compareAndSet(0L, now)
                return@collect
            }
            if (!ready.isActive) {
                ConnectionRecovery.lastSuccessTime.compareAndSet(0L, SystemClock.elapsedRealtime())
                return@collect
            }
            if (!ready.isNetworkAvailable) return@collect
            val lastAttempt = ConnectionRecovery.lastAttemptTime.get()
            // For example, an attempt stamped at 10000 ms and read at 13000 ms gives 3000, which
            // is above 0, so recovery is chosen.
            val attemptElapsed = if (lastAttempt <= 0L) 0L else (SystemClock.elapsedRealtime() - lastAttempt).coerceAtLeast(0L)
            // 已记录的中断时间有流逝则直接恢复，否则看滞后是否达到 2 秒
            val shouldRecover = if (attemptElapsed > 0L) {
                true
            } else {
                val lastSuccess = ConnectionRecovery.lastSuccessTime.get()
                val heartbeatLag = if (lastSuccess <= 0L) 0L else (SystemClock.elapsedRealtime() - lastSuccess).coerceAtLeast(0L)
                // For example, a success stamped at 5000 ms and read at 6500 ms gives a lag of
                // 1500, which is below 2000, so recovery is not chosen.
                heartbeatLag >= 2000L
            }
            // Both stamps are cleared before the attempt, so the next interruption is measured
            // from scratch.
            ConnectionRecovery.lastAttemptTime.set(0L)
            ConnectionRecovery.lastSuccessTime.set(0L)
            ConnectionRecovery.attemptRecovery(shouldRecover)
        }
}
