/*
 * Fans a callback out to a concurrent set of listeners: callers add or remove entries in listeners
 * directly, and dispatch copies the set, then calls the block on each listener inside one
 * coroutine on the callback dispatcher.
 */
package com.talrorel.core.impl.listener

import app.bootstrap2.ScopeManager
import app.log.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArraySet

class LDListenerDispatcher<L : Any>(
    private val tag: String,
    private val scope: CoroutineScope = ScopeManager.createScope(),
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
) {
    val listeners = CopyOnWriteArraySet<L>()

    fun dispatch(block: L.() -> Unit) {
        if (listeners.isEmpty()) return
        val snapshot = listeners.toList()
        scope.launch(callbackDispatcher) {
            // A listener removed after the snapshot is skipped, and a throwing listener is only
            // logged, so the remaining listeners still run.
            snapshot.forEach { listener ->
                if (listeners.contains(listener)) {
                    //捕获异常
                    runCatching { listener.block() }.onFailure { e ->
                        Logger.error(tag, "listener callback failed", e)
                    }
                }
            }
        }
    }
}
