package com.talrorel.core.impl.session

import app.chat.codec.ChatProtoCodec
import app.message.outgoing.MessageTask
import app.im.sdk.core.message.outgoing.MessageTaskKind
import app.message.outgoing.OutgoingTaskStore
import app.store.state.MessageStorageRegistry
import base.android.app.AppContext
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessageType
import com.talrorel.core.impl.protocol.send.LDSendTaskStatus
import java.io.File
import kotlin.concurrent.withLock

internal object LDSdkSessionRecoveryCoordinator {
    private val terminalStatuses = setOf(
        LDSendTaskStatus.SUCCESS,
        LDSendTaskStatus.CANCELLED,
        LDSendTaskStatus.FAILED
    )

    suspend fun recoverAfterLogin(ownerId: String) {
        recoverInterruptedOutgoingTasks(ownerId)
        val roomDbMessageRepository = MessageStorageRegistry.getChatRepository(ownerId)
        roomDbMessageRepository.failInterruptedSending("process restarted before completion")
    }

    private suspend fun recoverInterruptedOutgoingTasks(ownerId: String) {
        OutgoingTaskStore.lock.withLock {
            val file = File(AppContext.context().filesDir, "im_outgoing_tasks.json")
            val existing = if (file.exists() && file.length() > 0L) {
                runCatching {
                    OutgoingTaskStore.gson.fromJson<MutableMap<String, MessageTask>>(
                        file.readText(),
                        OutgoingTaskStore.mapType
                    ) ?: mutableMapOf()
                }.getOrElse { mutableMapOf() }
            } else {
                mutableMapOf()
            }
            existing.values.toList()
        }.asSequence()
            .filter { task -> task.status !in terminalStatuses }
            .filter { task -> task.ownerId == ownerId }
            .forEach { task -> recoverInterruptedTask(task) }
    }

    // Marks a task left in flight by a previous process as failed, both in the chat store and in the task file.
    private suspend fun recoverInterruptedTask(
        task: MessageTask
    ) {
        val targetOwnerId = task.ownerId.trim()
        if (targetOwnerId.isNotEmpty()) {
            val repository = MessageStorageRegistry.getChatRepository(targetOwnerId)
            if (!repository.hasMessageByClientMsgId(task.clientMsgId)) {
                repository.insertOutgoingPending(
                    clientMsgId = task.clientMsgId,
                    conversationId = task.conversationId,
                    ownerId = task.ownerId,
                    peerId = task.peerId,
                    messageType = task.messageTypeCode?.toInt()
                        ?: when (task.kind) {
                            MessageTaskKind.TEXT -> ChatMessageType.TEXT.number
                            MessageTaskKind.SHARE -> ChatMessageType.SHARE_CARD.number
                            MessageTaskKind.IMAGE -> when {
                                task.mimeType?.startsWith("video/", ignoreCase = true) == true -> {
                                    ChatMessageType.VIDEO.number
                                }

                                task.mimeType?.startsWith("audio/", ignoreCase = true) == true -> {
                                    ChatMessageType.AUDIO.number
                                }

                                else -> ChatMessageType.IMAGE.number
                            }

                            MessageTaskKind.FILE -> ChatMessageType.FILE.number
                        },
                    text = task.text,
                    payload = task.payload,
                    replyBytes = task.replyInfo?.let { ChatProtoCodec.encodeMessage(it.toQuoteProto()) },
                    replyToMessageId = task.replyInfo?.messageId?.takeIf { it.isNotBlank() },
                    attachmentBytes = task.attachmentBytes,
                    attachmentName = task.attachmentName,
                    attachmentUrl = task.attachmentUrl,
                    thumbnailUrl = task.thumbnailUrl,
                    localPath = task.localPath,
                    width = task.width,
                    height = task.height,
                    mimeType = task.mimeType,
                    extraInfo = task.extraInfo,
                    sendTime = task.sendTime,
                    serverTime = task.serverTime,
                    localSeq = task.localSeq
                )
            }
            repository.markFailedByClientId(task.clientMsgId, errorMessage = "process restarted before completion")
        }
        OutgoingTaskStore.addTask(
            task.copy(
                updatedAt = System.currentTimeMillis(),
                nextRetryAt = null,
                status = LDSendTaskStatus.FAILED,
                retryable = false,
                errorReason = "process restarted before completion"
            )
        )
    }

}
