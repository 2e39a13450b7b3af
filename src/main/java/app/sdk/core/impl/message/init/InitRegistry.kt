/*
 * Holds the protocol event handler objects in a fixed order, in a list built once on first access.
 */
package app.sdk.core.impl.message.init

import com.talrorel.core.impl.chat.runtime.LDProtoCommandEventManager
import com.talrorel.core.impl.chat.runtime.LDProtoMessageEventManager
import com.talrorel.core.impl.chat.runtime.LDProtoStateEventManager
import com.talrorel.core.impl.contact.runtime.LDProtoNotificationEventManager
import com.talrorel.core.impl.online.runtime.LDProtoOnlineEventManager
import com.talrorel.core.impl.protocol.handler.InitTask

/** The protocol event handlers: started by app.bootstrap2.start(), fed by LDProtocolRuntime (first that accepts). */
object InitRegistry {
    /**
     * The list is built only on first read; by lazy's default mode is synchronized, so concurrent
     * first reads still build a single list.
     */
    val tasks: List<InitTask> by lazy {
        // The list order is the order in which handlers are offered events, so message events come
        // first, then command, state, online and notification events.
        listOf(
            LDProtoMessageEventManager,
            LDProtoCommandEventManager,
            LDProtoStateEventManager,
            LDProtoOnlineEventManager,
            LDProtoNotificationEventManager,
        )
    }
}
