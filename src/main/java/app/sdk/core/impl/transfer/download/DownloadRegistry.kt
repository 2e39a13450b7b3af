package app.sdk.core.impl.transfer.download

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/** The downloads started for a listener and not yet ended, by task id. */
object DownloadRegistry {
    val pending: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
}
