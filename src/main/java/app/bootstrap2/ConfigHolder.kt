package app.bootstrap2

import app.bootstrap.AppConfig
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** The AppConfig given to initialize, read by the runtime bootstrap. */
object ConfigHolder {
    val config = AtomicReference(AppConfig())
    val configured = AtomicBoolean(false)
}
