package sdk.im.client.core.event

import com.talrorel.core.impl.event.LDInternalDomainEventSource

/** Published on LDDomainEventBus when the owner's own profile changed. */
data class UserProfileChangedEvent(
    val clientId: String,
    val eventId: String,
    val occurredAt: Long,
    val source: LDInternalDomainEventSource,
    val changedUserId: String,
    val changedFields: Set<String>,
)

/** Published on LDDomainEventBus when other users' profiles changed. */
data class UserProfilesChangedEvent(
    val clientId: String,
    val eventId: String,
    val occurredAt: Long,
    val source: LDInternalDomainEventSource,
    val userIds: List<String>,
    val changedFields: Set<String>,
)
