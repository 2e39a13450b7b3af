/*
 * Handles outgoing chat messages. It resolves sender and conversation ids, starts per-user message
 * sync, and routes each outgoing request to the send manager. dispatchSend wraps the caller's
 * listener so that each send result is first published to the domain event bus by publishEvent and
 * then handed to the caller. Sender resolution and sync both need ContactHelper to report a ready
 * user id, and otherwise fail with SDK_USER_SCOPE_NOT_READY. The object's fields are built once,
 * in declaration order, with ModuleBootstrap run between the send manager and the request
 * builders.
 */
package com.talrorel.core.impl.chat

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.event.LDDomainEventBus
import com.talrorel.core.impl.event.LDInternalDomainEventSource
import com.talrorel.core.impl.protocol.send.LDMessageSendManager
import com.talrorel.core.impl.storage.chat.LDChatRepository
import app.util.ContactHelper
import sdk.jobs.startup.ModuleBootstrap
import app.chat.outgoing.SendMessageEvent as SendMessageResult
import app.sdk.im.api.chat.target.MessageTarget
import app.events.DomainEvent
import app.message.outgoing.MessageBuilder
import sdk.modules.im.runtime.message.outgoing.OutgoingRequest
import app.sdk.im.core.message.send.OutgoingMessageSender as OutgoingSender
import sdk.modules.im.runtime.message.outgoing.OutgoingRequestFactory
import app.transfer.model.CoroutineUtils
import app.store.state.MessageStorageRegistry
import java.util.concurrent.CancellationException

@Suppress("TooGenericExceptionCaught")
internal object LDMessageManagerImpl {
    private val sendManager: OutgoingSender = LDMessageSendManager()

    /**
     * Runs while the object initializes, after sendManager exists and before lifecycleHolder and
     * requestFactory, because Kotlin runs property initializers and init blocks in source order.
     */
    init {
        ModuleBootstrap()
    }

    private val lifecycleHolder = MessageBuilder()

    /**
     * The factory receives the same lifecycleHolder instance this object keeps.
     */
    val requestFactory = OutgoingRequestFactory(lifecycleHolder)

    /** A single chat's local conversation id is the peer's user id. */
    fun resolveConversationId(target: MessageTarget): String = target.conversationId.trim()

    /**
     * Returns a failure without touching storage when no user is ready. Otherwise it gets or
     * creates that user's storage bundle and passes the given user ids to its chat repository,
     * turning any non-cancellation error into a failed Result.
     */
    suspend fun initializeMessageSync(userIds: List<String>): Result<Unit> {
        val userId = ContactHelper.readyUserId()
            ?: return Result.failure(
                LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY),
            )
        return try {
            val chatRepository: LDChatRepository = MessageStorageRegistry
                .getOrCreateBundle(userId).chatRepository
            chatRepository.initializeMessageSync(userIds)
            Result.success(Unit)
        } catch (e: Throwable) {
            // Cancellation must propagate instead of being reported as a failure.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

    /**
     * Chooses the sender method by request subtype and returns whatever string that method
     * returns. conversationId is used only for event publishing, so a blank id still sends but
     * publishes no events.
     */
    fun dispatchSend(
        request: OutgoingRequest,
        listener: (SendMessageResult) -> Unit,
        conversationId: String,
    ): String {
        val relayListener = asInternalRelay(conversationId, listener)
        return when (request) {
            is OutgoingRequest.Text -> sendManager.sendText(request.value, relayListener)
            is OutgoingRequest.Media -> sendManager.sendMedia(request.value, relayListener)
            is OutgoingRequest.File -> sendManager.sendFile(request.value, relayListener)
            is OutgoingRequest.ShareCard -> sendManager.sendShareCard(request.value, relayListener)
        }
    }

    // Wraps the caller's listener so every send result is also published as a domain event.
    private fun asInternalRelay(
        conversationId: String,
        listener: (SendMessageResult) -> Unit,
    ): (SendMessageResult) -> Unit = { result ->
        publishEvent(result, conversationId)
        listener(result)
    }

    /**
     * A blank or whitespace-only input defers to the ready user, while any other value must equal
     * it after trimming. For example, " u1 " with ready user u1 returns u1, but u2 throws
     * INVALID_SENDER_ID. The returned value is the ready user id, not the input.
     */
    fun resolveSenderId(inputSenderId: String): String {
        val readyUserId = ContactHelper.readyUserId()
            ?: throw CoroutineUtils.createSdkException(
                errorCode = LDSdkError.SDK_USER_SCOPE_NOT_READY,
                source = "MessageApi",
            )
        val sender = inputSenderId.trim()
        if (sender.isNotEmpty() && sender != readyUserId) {
            throw CoroutineUtils.createSdkException(
                errorCode = LDSdkError.INVALID_SENDER_ID,
                source = "MessageApi",
                details = "senderId=$sender readyUserId=$readyUserId",
            )
        }
        return readyUserId
    }

    fun publishEvent(result: SendMessageResult, conversationId: String?) {
        val normalizedConversationId = conversationId?.trim().orEmpty()
        // Null, empty or whitespace ids publish nothing; for example, "  " trims to "" and returns
        // here.
        if (normalizedConversationId.isBlank()) return
        // The event type is the simple name of the result's runtime class. Details are filled only
        // for Failed results, so every other result carries null details.
        LDDomainEventBus.publish(
            DomainEvent(
                eventId = LDDomainEventBus.randomUuid(),
                occurredAtMs = System.currentTimeMillis(),
                source = LDInternalDomainEventSource.RUNTIME_TASK,
                conversationId = normalizedConversationId,
                messageId = result.messageId,
                type = result.javaClass.simpleName,
                details = (result as? SendMessageResult.Failed)?.failure?.detail,
            ),
        )
    }
}
