/*
 * Process-wide holder for the runtime transport listeners, kept in one shared State instance.
 */
package app.sdk.base.internal.runtime

import app.sdk.base.api.bootstrap.transport.TransportListener
import java.util.concurrent.CopyOnWriteArraySet

/** The runtime listeners added through TransportInfo.addListener. */
object ListenerRegistry {
    class State {
        /**
         * Copy-on-write set: a listener added twice is kept once, and iteration sees a snapshot.
         */
        val listeners: MutableCollection<TransportListener> = CopyOnWriteArraySet()
    }

    val state = State()
}
