/*
 * Implements ChatMessageApi by delegating message actions, queries and the message stream to three
 * constructor dependencies, while handling listener registration and sending itself. Sending
 * resolves the target's conversation id, builds a request and passes it to LDMessageManagerImpl,
 * and that call's result is returned as the task id. Any exception on that path becomes an
 * immediate Failed event. The event is published on the domain event bus when a user is signed in
 * and is always passed to the caller's listener.
 */
package app.chat.send

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.chat.LDChatMessageQueryManagerImpl
import com.talrorel.core.impl.chat.LDConversationMessageMutationManager
import com.talrorel.core.impl.chat.LDMessageManagerImpl
import com.talrorel.core.impl.chat.runtime.LDCurrentChatSessionAgent
import com.talrorel.core.impl.event.LDDomainEventBus
import com.talrorel.core.impl.event.LDInternalDomainEventSource
import app.chat.api.ChatMessageApi
import app.chat.api.ChatMessageQueryService
import app.chat.api.ChatMessageStreamSource
import app.chat.api.MessageActionManager
import app.chat.failure.LDFailure
import app.chat.hub.ChatListenerHub
import app.chat.listener.ChatMessageListener
import app.chat.outgoing.SendMessageEvent
import app.chat.outgoing.SendMessageParam
import app.events.DomainEvent
import app.log.Logger
import app.util.ContactHelper
import java.util.UUID

/**
 * Each dependency defaults to a shared runtime instance, and passing another one replaces the
 * delegate behind the matching interface.
 */
internal class ChatMessageGateway(
    private val messageActionManager: MessageActionManager =
        LDConversationMessageMutationManager,
    private val queryManager: ChatMessageQueryService = LDChatMessageQueryManagerImpl(),
    private val sessionManager: ChatMessageStreamSource = LDCurrentChatSessionAgent
) : ChatMessageApi,
    MessageActionManager by messageActionManager,
    ChatMessageQueryService by queryManager,
    ChatMessageStreamSource by sessionManager {
    override fun addListener(listener: ChatMessageListener) {
        // Listeners go into the global ChatListenerHub registry rather than into this instance, so
        // they are shared across gateways.
        ChatListenerHub.registry.listeners.add(listener)
    }

    override fun sendMessage(param: SendMessageParam, listener: (SendMessageEvent) -> Unit): String {
        return runCatching {
            val conversationId =
                LDMessageManagerImpl.resolveConversationId((param as SendMessageParam.Message).target)
            LDMessageManagerImpl.dispatchSend(
                LDMessageManagerImpl.requestFactory.create(param, conversationId),
                listener,
                conversationId
            )
        }.getOrElse { e ->
            // The send could not even be queued: report a failed task right away.
            val clientMessageId = (param as SendMessageParam.Message).clientMessageId
            // For clientMessageId "abc" the id is "immediate-failed-abc". A null or blank id gets
            // a random UUID suffix instead.
            val taskId = "immediate-failed-" +
                (clientMessageId?.takeUnless { it.isBlank() } ?: UUID.randomUUID())
            Logger.error(
                "MessageApi",
                "send short-circuit failed taskId=$taskId clientMessageId=$clientMessageId reason=${e.message}",
                e
            )
            val sdkError = LDSdkError.MESSAGE_SEND_FAILED
            val message = e.message
            // An LDSdkException keeps the failure it carries. Any other error becomes a
            // MESSAGE_SEND_FAILED failure built from the cleaned exception message.
            val failure = if (e is LDSdkException) {
                e.failure
            } else {
                LDFailure(
                    sdkError.code,
                    sdkError,
                    ContactHelper.cleanMessage(null),
                    ContactHelper.cleanMessage(message)
                )
            }
            val event = SendMessageEvent.Failed(taskId, clientMessageId, failure)
            val userId = ContactHelper.currentUserId()?.trim().orEmpty()
            // The event reaches the bus only when a non-blank current user id exists, because each
            // DomainEvent is keyed by that user.
            if (!userId.isBlank()) {
                LDDomainEventBus.publish(
                    DomainEvent(
                        userId,
                        LDDomainEventBus.nextEventId(),
                        System.currentTimeMillis(),
                        LDInternalDomainEventSource.RUNTIME_TASK,
                        event.taskId,
                        event::class.java.simpleName,
                        null,
                        event.clientMessageId,
                        null
                    )
                )
            }
            // The listener runs synchronously, after the bus publish and before the id is
            // returned, so callers see the failure before sendMessage returns.
            listener(event)
            taskId
        }
    }
}
