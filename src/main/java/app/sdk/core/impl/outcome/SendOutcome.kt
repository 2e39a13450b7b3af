package app.sdk.core.impl.outcome

import app.chat.failure.LDFailure

/** What DispatchOutcomeHandler records as a send's final outcome. */
sealed class SendOutcome {
    object Success : SendOutcome()

    data class Failure(val cause: LDFailure) : SendOutcome()
}
