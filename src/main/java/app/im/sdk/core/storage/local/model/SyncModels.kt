package app.im.sdk.core.storage.local.model

/** The cursors sent with login: message seq, notification seq and time, command seq. */
data class LoginCursorSnapshot(val msgSeq: Long, val notiSeq: Long, val notiTs: Long, val cmdSeq: Long)

/** The global message checkpoint after initialisation, and how many conversation checkpoints were ensured. */
data class MessageSyncState(val maxSeq: Long, val maxServerTime: Long, val conversationCount: Int)
