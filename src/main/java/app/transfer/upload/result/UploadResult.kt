/*
 * Represents an upload call's outcome as either a value or an LDFailure whose code and message can
 * be read directly.
 */
package app.transfer.upload.result

import app.chat.failure.LDFailure
import app.util.ContactHelper

sealed interface UploadResult<out T> {

    data class Success<out T>(
        val value: T
    ) : UploadResult<T>

    data class Failure(
        val failure: LDFailure
    ) : UploadResult<Nothing> {
        constructor(code: Int? = null, message: String) : this(
            LDFailure(
                code,
                null,
                ContactHelper.wrapValue(message),
                ContactHelper.wrapValue(null)
            )
        )

        val errorCode: Int? get() = failure.resolvedCode

        /**
         * Tries rawMessage, then detail, then the SDK error's diagnosticMessage, and returns an
         * empty string if all are null.
         */
        val message: String
            get() = failure.rawMessage
                ?: failure.detail
                ?: failure.resolvedSdkError?.diagnosticMessage
                ?: ""
    }
}
