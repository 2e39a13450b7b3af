/*
 * Formats bootstrap log lines through the shared builder and turns a caught error into its full
 * stack-trace text.
 */
package app.bootstrap2

import app.log.buildLogMessage

/** Bootstrap log line; see app.log.buildLogMessage. */
internal fun event(context: String, step: String, vararg fields: Pair<String, Any?>): String =
    buildLogMessage(context, step, *fields)

internal fun stackTraceOf(error: Throwable): String = error.stackTraceToString()
