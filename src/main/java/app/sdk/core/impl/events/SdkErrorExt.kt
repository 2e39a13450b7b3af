package app.sdk.core.impl.events

import app.chat.failure.LDFailure
import com.talrorel.core.common.error.LDSdkError

/** The failure for this error as the server reported it; the server's code wins when present. */
fun LDSdkError.toSdkError(code: Int?, message: String?): LDFailure =
    LDFailure(code = code ?: this.code, sdkError = this, rawMessage = message?.trim()?.takeIf { it.isNotEmpty() })
