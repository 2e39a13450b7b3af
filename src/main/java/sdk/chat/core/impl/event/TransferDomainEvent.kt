package sdk.chat.core.impl.event

/** A transfer task's snapshot as a domain event (published on LDDomainEventBus). */
data class TransferDomainEvent(
    val owner: String,
    val requestId: String,
    val ts: Long,
    val taskId: String,
    val state: String,
    val progress: Int,
    val mediaType: String,
    val estimatedBytes: String?,
    val thumbnailPath: String?,
    val mediumPath: String?,
    val originalName: String?,
    val error: String?,
)
