package app.sdk.core.impl.state

import java.util.concurrent.atomic.AtomicBoolean

/** Set by LDClientImpl once initialization has fully succeeded; read by every runtime call. */
object InitFlagHolder {
    val ready = AtomicBoolean(false)

    fun isInitialized(): Boolean = ready.get()
}
