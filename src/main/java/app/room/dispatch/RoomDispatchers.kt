package app.room.dispatch

import androidx.room.RoomDatabase
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asCoroutineDispatcher

/** Coroutine contexts over a Room database's own executors: one for transactions, one for queries. */
object RoomDispatchers {
    fun transactionContext(db: RoomDatabase): CoroutineContext = db.transactionExecutor.asCoroutineDispatcher()

    fun queryContext(db: RoomDatabase): CoroutineContext = db.queryExecutor.asCoroutineDispatcher()
}
