/*
 * Hands out coroutine scopes whose work hangs under the job held in currentJob, so cancelling that
 * job reaches every scope. A DispatcherScope rebuilds its context on each read. It reuses a cached
 * SupervisorJob child while the parent is unchanged and the child is active; otherwise it makes a
 * new child and cancels the old one. With no active parent the child is rootless and is tracked in
 * rootlessChildJobs, so cancelRootlessChildren can stop all of them.
 */
package app.bootstrap2

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext

object ScopeManager {
    /**
     * This is the shared parent for every DispatcherScope. An inactive job here counts as no
     * parent.
     */
    val currentJob: AtomicReference<Job?> = AtomicReference(null)

    val rootlessChildJobs: MutableSet<Job> = ConcurrentHashMap.newKeySet()

    /**
     * Each child also removes itself on completion, and the clear drops anything left in the set.
     */
    fun cancelRootlessChildren() {
        rootlessChildJobs.forEach { it.cancel() }
        rootlessChildJobs.clear()
    }

    fun createScope(dispatcher: CoroutineDispatcher = Dispatchers.Default): CoroutineScope {
        return DispatcherScope(dispatcher)
    }

    /**
     * Records which parent a child was made for, so a change of parent can be detected by
     * identity.
     */
    data class ChildJobState(val parent: Job?, val job: Job)

    class DispatcherScope(val dispatcher: CoroutineDispatcher) : CoroutineScope {

        val cachedState = AtomicReference<ChildJobState?>(null)

        // Reuses the cached child job while its parent is unchanged; otherwise swaps in a new supervisor child
        override val coroutineContext: CoroutineContext
            get() {
                while (true) {
                    // Example: if currentJob holds A and A is active, the cached (A, c1) is
                    // reused. After currentJob is set to B, the next read creates c2 under B and
                    // cancels c1.
                    val parent = currentJob.get()?.takeIf { it.isActive }
                    val current = cachedState.get()
                    // Reuse needs the same parent instance and a child that is still active. A
                    // finished child is replaced even under the same parent.
                    if (current != null && current.parent === parent && current.job.isActive) {
                        return current.job + dispatcher
                    }

                    val childJob = SupervisorJob(parent = parent)
                    if (parent == null) {
                        // The job is tracked before the swap. If the swap loses, cancelling the
                        // job fires the completion handler, which removes it again.
                        rootlessChildJobs.add(childJob)
                        childJob.invokeOnCompletion { rootlessChildJobs.remove(childJob) }
                    }
                    // This inner loop runs at most once, and the break goes back to the outer loop
                    // to re-read both references.
                    A@while (true) {
                        val next = ChildJobState(parent = parent, job = childJob)
                        // The swap is checked against the state read above. A concurrent reader
                        // that swapped first makes this fail.
                        if (cachedState.compareAndSet(current, next)) {
                            // Cancelling the old child stops coroutines launched from an earlier
                            // context read, once the parent changes.
                            current?.job?.cancel()
                            return childJob + dispatcher
                        }
                        // The race was lost, so the new job is discarded and the winner's state is
                        // re-read on the next pass.
                        childJob.cancel()
                        break@A
                    }
                }
            }
    }
}
