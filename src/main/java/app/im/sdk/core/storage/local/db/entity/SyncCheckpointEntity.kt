package app.im.sdk.core.storage.local.db.entity

/** One row of ld_sync_checkpoint, unique per (scopeType, scopeId); each field is named after its column. */
data class SyncCheckpointEntity(
    val id: Long = 0L,
    val scopeType: String,
    val scopeId: String,
    val lastServerSeq: Long = 0L,
    val lastServerTime: Long = 0L,
    val pendingServerSeq: Long = 0L,
    val pendingServerTime: Long = 0L,
    val pendingBatchIndex: Int = 0,
    val pendingBatchTotal: Int = 0,
    val pendingTotalCount: Long = 0L,
    val lastPullAt: Long = 0L,
    val syncState: Int = 0,
    val retryCount: Int = 0,
    val lastError: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
