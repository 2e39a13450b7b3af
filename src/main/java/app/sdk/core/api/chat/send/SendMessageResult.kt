package app.sdk.core.api.chat.send

import app.chat.failure.LDFailure

/** The final result of a blocking send. */
sealed class SendMessageResult {
    object Success : SendMessageResult()

    data class SendMessageFailure(val failure: LDFailure) : SendMessageResult()

    object Cancelled : SendMessageResult()
}
