package app.sdk.im.core.check

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException

/** The 50 MiB attachment cap of the send preflight; an unknown size (null) passes. */
object SendSizeChecker {
    private const val MAX_BYTES = 52428800L

    fun check(size: Long?, detail: String) {
        if (size != null && size > MAX_BYTES) {
            throw LDSdkException(LDSdkError.MESSAGE_ATTACHMENT_TOO_LARGE, "$detail sizeBytes=$size maxBytes=$MAX_BYTES")
        }
    }
}
