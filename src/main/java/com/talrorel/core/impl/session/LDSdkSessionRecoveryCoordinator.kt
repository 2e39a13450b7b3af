/*
 * Recovers outgoing messages that an earlier process left unfinished, once a user has logged in.
 * recoverAfterLogin first reads a snapshot of the persisted task file under OutgoingTaskStore.lock
 * and keeps that user's non-terminal tasks. For each task it makes sure a chat-store row exists,
 * marks the row failed, and rewrites the task as FAILED through OutgoingTaskStore.addTask. After
 * that pass, the owner's chat repository is asked to fail interrupted sends, using the same
 * restart message.
 */
package com.talrorel.core.impl.session

import app.chat.codec.ChatProtoCodec
import app.message.outgoing.MessageTask
import app.message.outgoing.OutgoingTaskStore
import app.store.state.MessageStorageRegistry
import base.android.app.AppContext
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessageType
import com.talrorel.core.impl.protocol.send.LDSendTaskStatus
import com.talrorel.core.impl.protocol.send.LDSendTaskType
import app.helper.ext.toProto
import com.talrorel.core.common.chat.mention.Mention
import java.io.File
import kotlin.concurrent.withLock

internal object LDSdkSessionRecoveryCoordinator {
    /**
     * Recovery leaves tasks in these states untouched. Every task it does process is rewritten as
     * FAILED, so a later pass skips it.
     */
    private val terminalStatuses = setOf(
        LDSendTaskStatus.SUCCESS,
        LDSendTaskStatus.CANCELLED,
        LDSendTaskStatus.FAILED
    )

    /**
     * The order matters: the task pass may insert pending rows and fail them first, and only then
     * does the repository-wide failInterruptedSending run.
     */
    suspend fun recoverAfterLogin(ownerId: String) {
        recoverInterruptedOutgoingTasks(ownerId)
        val roomDbMessageRepository = MessageStorageRegistry.getChatRepository(ownerId)
        roomDbMessageRepository.failInterruptedSending("process restarted before completion")
    }

    private suspend fun recoverInterruptedOutgoingTasks(ownerId: String) {
        // The file is read and copied to a list while the lock is held. Filtering and per-task
        // recovery then run on that copy after the lock is released, so the addTask calls happen
        // outside this block.
        OutgoingTaskStore.lock.withLock {
            val file = File(AppContext.context().filesDir, "im_outgoing_tasks.json")
            // A missing, empty or unparsable file, or a null result from Gson, gives an empty map,
            // so nothing is recovered.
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
            // Only tasks whose senderId exactly equals ownerId (untrimmed) and whose status is not
            // terminal are recovered. Other users' tasks stay in the file unchanged.
            existing.values.toList()
        }.asSequence()
            .filter { task -> task.status !in terminalStatuses }
            .filter { task -> task.senderId == ownerId }
            .forEach { task -> recoverInterruptedTask(task) }
    }

    // Marks a task left in flight by a previous process as failed, both in the chat store and in the task file.
    private suspend fun recoverInterruptedTask(
        task: MessageTask
    ) {
        // A blank sender skips the chat store entirely, but the task is still rewritten as FAILED
        // below.
        val targetOwnerId = task.senderId.trim()
        if (targetOwnerId.isNotEmpty()) {
            val repository = MessageStorageRegistry.getChatRepository(targetOwnerId)
            // A pending row is inserted only when none exists for this client id. This gives
            // markFailedByClientId a row to update without creating a duplicate.
            if (!repository.hasMessageByClientMsgId(task.messageId)) {
                // The row is rebuilt from the task alone. The task's messageType is used when set,
                // a blank reply id becomes null, share-card bytes are kept only for SHARE_CARD
                // tasks, and seq and quoteState start at zero.
                repository.insertOutgoingPending(
                    clientMsgId = task.messageId,
                    conversationId = task.conversationId,
                    senderId = task.senderId,
                    receiverId = task.receiverId,
                    messageType = task.messageType
                        ?: when (task.type) {
                            LDSendTaskType.TEXT -> ChatMessageType.TEXT.number
                            LDSendTaskType.SHARE_CARD -> ChatMessageType.SHARE_CARD.number
                            // For media, the MIME prefix decides, ignoring case: "Video/mp4" gives
                            // VIDEO, "audio/aac" gives AUDIO, and null or "image/png" falls
                            // through to IMAGE.
                            LDSendTaskType.MEDIA -> when {
                                task.mimeType?.startsWith("video/", ignoreCase = true) == true -> {
                                    ChatMessageType.VIDEO.number
                                }

                                task.mimeType?.startsWith("audio/", ignoreCase = true) == true -> {
                                    ChatMessageType.AUDIO.number
                                }

                                else -> ChatMessageType.IMAGE.number
                            }

                            LDSendTaskType.FILE -> ChatMessageType.FILE.number
                        },
                    content = task.content,
                    extra = task.extra,
                    mentions = ChatProtoCodec.encodeMentions(task.mentions.map { Mention(it, "") }),
                    quote = task.replyInfo?.let { ChatProtoCodec.encodeMessage(it.toProto()) },
                    quoteMessageId = task.replyInfo?.messageId?.takeIf { it.isNotBlank() },
                    quoteState = 0,
                    shareCard = task.contentBytes.takeIf { task.type == LDSendTaskType.SHARE_CARD },
                    localPath = task.localUri,
                    localThumbPath = null,
                    mediaUrl = task.remoteUrl,
                    thumbUrl = task.thumbUrl,
                    width = task.width,
                    height = task.height,
                    contentType = task.mimeType,
                    textExtra = null,
                    duration = task.duration,
                    fileSize = task.size,
                    seq = 0L
                )
            }
            repository.markFailedByClientId(task.messageId, null, errorMessage = "process restarted before completion")
        }
        // The copy stamps the current time and clears nextRetryAt. Its FAILED status is terminal,
        // so the filter above drops it on later passes.
        OutgoingTaskStore.addTask(
            task.copy(
                updatedAt = System.currentTimeMillis(),
                nextRetryAt = null,
                status = LDSendTaskStatus.FAILED,
                failureMessage = "process restarted before completion"
            )
        )
    }

}
