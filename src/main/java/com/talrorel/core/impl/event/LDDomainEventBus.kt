package com.talrorel.core.impl.event

import com.talrorel.core.common.event.AppEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.UUID

/** The SDK's internal stream of domain events (message sends, profile and transfer changes, pushes). */
object LDDomainEventBus {
    private val events = MutableSharedFlow<Any>(extraBufferCapacity = 64)
    val domainEventFlow: SharedFlow<Any> = events.asSharedFlow()

    /** Never suspends; with 64 events waiting for a slow collector, the event is lost. */
    fun publish(event: Any) {
        events.tryEmit(event)
    }

    fun emitPush(event: AppEvent) = publish(event)

    fun randomUuid(): String = UUID.randomUUID().toString()

    fun nextEventId(): String = randomUuid()
}
