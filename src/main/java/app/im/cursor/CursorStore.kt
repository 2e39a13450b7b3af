package app.im.cursor

import java.util.concurrent.atomic.AtomicReference

/** Where the client's sync cursor stands; sent with each auth request. */
data class Cursor(
    val lastSeq: Long = 0L,
    val lastSyncTime: Long = 0L,
    val lastReadSeq: Long = 0L,
    val lastReadTime: Long = 0L,
)

object CursorStore {
    val cursorRef = AtomicReference(Cursor())
}
