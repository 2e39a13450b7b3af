/*
 * Holds a failure as an optional numeric code, an optional SDK error and normalized message text,
 * and wraps it in an LDSdkException on request. create derives the SDK error from a negative code
 * and drops UNKNOWN, so the resolved getters agree with what create stored.
 */
package app.chat.failure

import app.util.ContactHelper
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException

data class LDFailure(
    val code: Int? = null,
    val sdkError: LDSdkError? = null,
    val rawMessage: String? = null,
    val detail: String? = null
) {
    /**
     * Prefers the explicit code and falls back to the SDK error's code only when code is null.
     */
    val resolvedCode: Int?
        get() = code ?: sdkError?.code

    // Only negative codes are mapped to a known SDK error
    val resolvedSdkError: LDSdkError?
        get() = sdkError
            ?: code?.takeIf { it < 0 }?.let { LDSdkError.fromCode(it) }?.takeIf { it != LDSdkError.UNKNOWN }

    fun toException(cause: Throwable? = null): LDSdkException {
        return LDSdkException(this, cause)
    }

    companion object {
        fun create(
            code: Int?,
            detail: String?,
            rawMessage: String?
        ): LDFailure {
            val errorCode = code?.takeIf { it < 0 }
            val sdkError = errorCode?.let { LDSdkError.fromCode(it) }?.takeIf { it != LDSdkError.UNKNOWN }
            return LDFailure(
                code = code,
                sdkError = sdkError,
                rawMessage = ContactHelper.normalize(rawMessage),
                detail = ContactHelper.normalize(detail)
            )
        }
    }
}
