package app.core.sdk.impl.storage.message.db.entity

/** One row of ld_notification (friend requests and friend events); each field is named after its column. */
data class FriendMessageRecord(
    val localId: Long = 0L,
    val requestId: String?,
    val seq: Long?,
    val notificationType: Int,
    val sceneCode: Int?,
    val userId: String,
    val userName: String?,
    val operatorId: String,
    val operatorName: String?,
    val sharerId: String?,
    val sharerName: String?,
    val parentRequestId: String?,
    val status: Int,
    val localActionState: Int = 0,
    val localActionAt: Long? = null,
    val serverCreatedAt: Long?,
    val serverUpdatedAt: Long?,
    val localCreatedAt: Long,
    val localUpdatedAt: Long
)
