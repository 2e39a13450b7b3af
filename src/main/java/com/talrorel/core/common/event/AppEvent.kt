package com.talrorel.core.common.event

import app.chat.failure.LDFailure

/** An SDK event published on app.events.EventChannel. */
data class AppEvent(
    val type: LDSdkEventType,
    val code: Int? = null,
    val message: String? = null,
    val failure: LDFailure? = null,
    val reason: LDSdkEventReason? = null,
    val handled: Boolean = false,
)
