package app.events

import com.talrorel.core.impl.event.LDInternalDomainEventSource

/** A chat domain event: what happened to which task or message, and where it came from. */
data class DomainEvent(
    val ownerUserId: String = "",
    val eventId: String,
    val occurredAtMs: Long,
    val source: LDInternalDomainEventSource,
    val taskId: String? = null,
    val type: String,
    val conversationId: String? = null,
    val messageId: String?,
    val details: String?,
)
