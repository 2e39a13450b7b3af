package app.sdk.base.internal.runtime

import java.util.concurrent.atomic.AtomicBoolean

/** Set while LDRuntimeManagerImpl's connection job runs. */
object ConnectionState {
    val started = AtomicBoolean(false)
}
