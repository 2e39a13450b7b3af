/*
 * Creates at most one coroutine scope per lifecycle and caches it in the lifecycle's internal
 * reference, so later calls on any thread get the same scope. The file-level suppression lets this
 * code use internalScopeRef and LifecycleCoroutineScopeImpl, which are not public.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.lifecycle

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Returns the coroutine scope stored on this [LifecycleOwner]'s lifecycle,
 * creating and registering it on first use.
 */
public fun LifecycleOwner.getOrCreateLifecycleScope(): LifecycleCoroutineScope {
    val lifecycle = this.lifecycle
    while (true) {
        val existing = lifecycle.internalScopeRef.get() as LifecycleCoroutineScopeImpl?
        if (existing != null) {
            return existing
        }
        val newScope = LifecycleCoroutineScopeImpl(
            lifecycle,
            SupervisorJob() + Dispatchers.Main.immediate
        )
        // Only the thread whose compareAndSet wins registers its scope; a losing thread drops its
        // new scope and loops to return the winner's.
        if (lifecycle.internalScopeRef.compareAndSet(null, newScope)) {
            newScope.register()
            return newScope
        }
    }
}
