package com.talrorel.core.common.log

/** Log levels; [priority] follows android.util.Log. */
enum class LDLogLevel(val priority: Int) { VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6) }
