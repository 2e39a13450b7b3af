/*
 * Public SDK exception wrapping an LDFailure; its message and properties are read from that
 * failure, with UNKNOWN as the fallback error. The secondary constructor builds the failure from
 * an LDSdkError and optional text.
 */
package com.talrorel.core.common.error

import app.chat.failure.LDFailure
import app.util.ContactHelper

/** SDK 对外统一异常。 */
class LDSdkException(
    val failure: LDFailure,
    cause: Throwable? = null,
) : RuntimeException(buildMessage(failure), cause) {
    /**
     * Takes the code from sdkError and passes both text fields through ContactHelper.normalize
     * before storing them.
     */
    constructor(
        sdkError: LDSdkError,
        detail: String? = null,
        rawMessage: String? = null,
        cause: Throwable? = null,
    ) : this(
        LDFailure(
            code = sdkError.code,
            sdkError = sdkError,
            rawMessage = ContactHelper.normalize(rawMessage),
            detail = ContactHelper.normalize(detail),
        ),
        cause = cause,
    )

    val sdkError: LDSdkError = failure.resolvedSdkError ?: LDSdkError.UNKNOWN

    val code: Int = failure.resolvedCode ?: sdkError.code

    val detail: String? = failure.detail

    val rawMessage: String? = failure.rawMessage

    companion object {
        /**
         * Called from the superclass constructor argument, before instance properties are set, so
         * it reads the failure directly; e.g. resolved error SDK_INITIALIZING, code -1104 and
         * detail busy give SDK_INITIALIZING(code=-1104): busy.
         */
        private fun buildMessage(failure: LDFailure): String {
            val sdkError = failure.resolvedSdkError ?: LDSdkError.UNKNOWN
            return buildString {
                append(sdkError.name)
                failure.resolvedCode?.let { code ->
                    append("(code=")
                    append(code)
                    append(')')
                }
                failure.detail?.let { detail ->
                    append(": ")
                    append(detail)
                }
                failure.rawMessage?.let { rawMessage ->
                    append(" raw=")
                    append(rawMessage)
                }
            }
        }
    }
}
