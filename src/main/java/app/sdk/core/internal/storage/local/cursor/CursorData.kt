package app.sdk.core.internal.storage.local.cursor

/** The login cursor read from the user's database; -1 (0 for notiTs) means unset. */
data class CursorData(
    val msgSeq: Long = -1L,
    val notiSeq: Long = -1L,
    val notiTs: Long = 0L,
    val cmdSeq: Long = -1L,
)
