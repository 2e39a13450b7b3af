package app.core.sdk.impl.storage.message.legacy

/** Who a migrated friend notification is about (user) and who acted on it (operator). */
data class NotificationParticipants(
    val userId: String,
    val userName: String?,
    val operatorId: String,
    val operatorName: String?
)
