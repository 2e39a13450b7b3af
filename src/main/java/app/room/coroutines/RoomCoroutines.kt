/*
 * Runs Room queries from coroutines: createFlow runs a callable again each time an observed table
 * changes, while execute and executeWithSignal run it once. All three choose a context the same
 * way. A dispatcher carried by an enclosing Room transaction's TransactionElement comes first;
 * otherwise inTransaction selects a transaction or query context from RoomDispatchers. execute and
 * executeWithSignal skip the context switch when the open database is already in a transaction on
 * the calling thread. The suppression lets the file reference Room's non-public
 * TransactionElement.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.room.coroutines

import android.os.CancellationSignal
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.TransactionElement
import app.room.dispatch.RoomDispatchers
import java.util.concurrent.Callable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

fun <R> createFlow(
    db: RoomDatabase,
    inTransaction: Boolean,
    tableNames: Array<String>,
    callable: Callable<R>
): Flow<R> {
    return flow {
        // A surrounding transaction's context wins over the database's own contexts
        val context: CoroutineContext = coroutineContext[TransactionElement]?.transactionDispatcher
            ?: if (inTransaction) RoomDispatchers.transactionContext(db) else RoomDispatchers.queryContext(db)
        // CONFLATED keeps at most one pending signal, so several invalidations that arrive while a
        // query runs lead to a single re-run instead of one run per change.
        val observerChannel = Channel<Unit>(Channel.CONFLATED)
        val observer = object : InvalidationTracker.Observer(tableNames) {
            override fun onInvalidated(tables: Set<String>) {
                // trySend never suspends, which fits a plain callback; on a conflated channel it
                // replaces any signal not yet read.
                observerChannel.trySend(Unit)
            }
        }
        // Seeding the channel before registering makes the first loop pass run the query at once,
        // so a collector gets an initial value even if no table ever changes.
        observerChannel.trySend(Unit)
        withContext(context) { db.invalidationTracker.addObserver(observer) }
        // Each value is emitted outside withContext, since a flow may only emit from the
        // collector's context. The switched context covers each call alone, and the flow emits
        // again whenever an observed table changes.
        try {
            // The loop suspends between signals and ends only when collection is cancelled or
            // callable.call throws, because the channel is never closed here.
            for (signal in observerChannel) {
                emit(withContext(context) { callable.call() })
            }
        } finally {
            // finally runs on cancellation and on failure, so the observer is unregistered
            // whenever collection stops, for example after first() or when the collector's scope
            // is cancelled.
            db.invalidationTracker.removeObserver(observer)
        }
    }
}

suspend fun <R> execute(database: RoomDatabase, inTransaction: Boolean, callable: Callable<R>): R {
    // Inside an open transaction on this thread, the callable runs in place on the caller's thread
    // with no dispatcher switch.
    return if (database.isOpen && database.inTransaction()) {
        callable.call()
    } else {
        withContext(
            coroutineContext[TransactionElement]?.transactionDispatcher
                ?: if (inTransaction) RoomDispatchers.transactionContext(database) else RoomDispatchers.queryContext(database)
        ) {
            callable.call()
        }
    }
}

suspend fun <R> executeWithSignal(
    database: RoomDatabase,
    inTransaction: Boolean,
    signal: CancellationSignal,
    callable: Callable<R>
): R {
    if (database.isOpen && database.inTransaction()) {
        return callable.call()
    }

    val transactionElement = coroutineContext[TransactionElement]
    val context: CoroutineContext = transactionElement?.transactionDispatcher
        ?: if (inTransaction) RoomDispatchers.transactionContext(database)
        else RoomDispatchers.queryContext(database)

    // The callable runs in a job launched in GlobalScope rather than as a child of the caller, so
    // the caller's cancellation reaches it only through the invokeOnCancellation hook below.
    return suspendCancellableCoroutine { continuation ->
        val job: Job =
            GlobalScope.launch(context) {
                try {
                    // A result that arrives after the caller was cancelled is ignored by the
                    // cancelled continuation.
                    continuation.resumeWith(Result.success(callable.call()))
                } catch (th: Throwable) {
                    // Any throwable from the callable is rethrown at the caller's suspension
                    // point.
                    continuation.resumeWithException(th)
                }
            }
        // Cancelling the caller cancels both the running query and the signal
        continuation.invokeOnCancellation {
            signal.cancel()
            job.cancel()
        }
    }
}
