/*
 * Logging helpers for the runtime, all under one tag. Session states are logged at info level,
 * with an empty user id when it is null.
 */
package com.talrorel.core.impl.client

import app.log.Logger
import app.sdk.base.model.session.SessionState

private const val RUNTIME_TAG = "LDRuntimeEventService"

internal fun debugLog(message: String) = Logger.debug(RUNTIME_TAG, message)

internal fun trackSessionStateLog(state: SessionState) =
    Logger.info(RUNTIME_TAG, "session.state: status=${state.status} userId=${state.userId.orEmpty()}")
