package app.bootstrap.holder

import app.bootstrap.BootstrapApi
import java.util.concurrent.atomic.AtomicReference

/** The client BootstrapDelegate resolved; also its lock. */
object BootstrapHolder {
    val cache = AtomicReference<BootstrapApi?>(null)
}
