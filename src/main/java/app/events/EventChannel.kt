/*
 * Broadcasts app events to current collectors through a shared flow; publish never suspends, and
 * events emitted without collectors are not kept.
 */
package app.events

import com.talrorel.core.common.event.AppEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 事件通道 - 共享流实现
 */
object EventChannel {
    private val events = MutableSharedFlow<AppEvent>(extraBufferCapacity = 64)
    val eventFlow = events.asSharedFlow()

    fun publish(event: AppEvent) {
        events.tryEmit(event)
    }
}
