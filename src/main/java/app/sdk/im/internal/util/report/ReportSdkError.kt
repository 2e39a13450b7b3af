package app.sdk.im.internal.util.report

import app.log.Logger
import app.log.buildLogMessage
import com.talrorel.core.common.error.LDSdkError

/** Logs an SDK error that a manager turns into an empty result instead of throwing. */
fun reportSdkError(error: LDSdkError, manager: String, action: String, detail: String?) {
    Logger.warn(manager, buildLogMessage(manager, action, "error" to error.name, "code" to error.code, "detail" to detail))
}
