/*
 * Each SendMessageResult event is mapped onto a SendOutcome in a Ref.ObjectRef owned by the
 * caller, which reads the last recorded outcome once dispatch ends. Success, failure and
 * cancellation each overwrite the ref, and any other event type leaves it as it was.
 */
package com.talrorel.core.impl.chat

import com.talrorel.core.common.error.LDSdkError

import app.util.ContactHelper
import app.sdk.core.api.chat.send.SendMessageResult
import app.chat.failure.LDFailure
import app.sdk.core.impl.outcome.SendOutcome

import kotlin.jvm.internal.Ref

/**
 * Records the final send outcome for each dispatch event.
 */
internal class DispatchOutcomeHandler(
    private val finalOutcome: Ref.ObjectRef<SendOutcome?>
) : (SendMessageResult) -> Unit {
    override fun invoke(event: SendMessageResult) {
        when (event) {
            is SendMessageResult.Success -> {
                finalOutcome.element = SendOutcome.Success
            }

            is SendMessageResult.SendMessageFailure -> {
                finalOutcome.element = SendOutcome.Failure(event.failure)
            }

            is SendMessageResult.Cancelled -> {
                // A cancellation carries no failure of its own, so one is built from
                // MESSAGE_SEND_CANCELLED, with the raw message and detail both taken from
                // normalizeMessage(null).
                finalOutcome.element = SendOutcome.Failure(
                    cause = LDFailure(
                        code = LDSdkError.MESSAGE_SEND_CANCELLED.code,
                        sdkError = LDSdkError.MESSAGE_SEND_CANCELLED,
                        rawMessage = ContactHelper.normalizeMessage(null),
                        detail = ContactHelper.normalizeMessage(null)
                    )
                )
            }

            else -> Unit
        }
    }
}
