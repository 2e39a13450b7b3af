package app.common.log

import com.talrorel.core.common.log.LDLogLevel

/** Receives every log line instead of Logcat once set on app.log.Logger.listener. */
fun interface LogListener {
    fun invoke(level: LDLogLevel, tag: String, msg: String, error: Throwable?)
}
