package app.friend.data.dao

import app.im.sdk.core.storage.local.db.entity.SyncCheckpointEntity

/** Room DAO over ld_sync_checkpoint, one row per (scopeType, scopeId); SyncCheckpointDao_Impl implements it. */
interface SyncCheckpointDao {
    suspend fun find(scopeType: String, scopeId: String): SyncCheckpointEntity?
    suspend fun upsert(checkpoint: SyncCheckpointEntity)
}
