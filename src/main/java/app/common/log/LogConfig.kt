package app.common.log

import com.talrorel.core.common.log.LDLogLevel

/** Logger settings: messages below [minLevel] are dropped; [rootTag] prefixes every tag. */
data class LogConfig(
    val enabled: Boolean = true,
    val minLevel: LDLogLevel = LDLogLevel.DEBUG,
    val rootTag: String = "",
)
