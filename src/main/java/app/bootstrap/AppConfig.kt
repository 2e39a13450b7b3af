package app.bootstrap

import app.common.log.LogConfig

/** Settings passed to the SDK's initialize. A blank [apiDomain] means the router's domain. */
data class AppConfig(
    val logConfig: LogConfig? = null,
    val apiDomain: String? = null,
    val includeArchived: Boolean = false,
)
