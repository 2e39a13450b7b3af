/*
 * Sends outgoing chat messages (text, share card, media and file) as tracked tasks that can wait
 * and retry across reconnects. Each send entry point saves a QUEUED MessageTask and returns its
 * task id at once. In the background it then inserts a pending row into the sender's chat
 * repository and schedules runTask. runTask checks the source and the send preconditions and
 * starts a watchdog. When no remote URL exists yet, it uploads the attachment through
 * LDTransferManager; it then builds the packet, sends it over ReceiverHolder.transport and waits
 * for an ack. Failures from an unavailable or timed-out long connection park the task in
 * WAITING_RETRY with a backoff, and other failures mark it FAILED. Task records live in
 * memoryTasks and, when persistTasks is set, in OutgoingTaskStore; per-task jobs, listeners and
 * transfer ids sit in concurrent maps that clearTask empties together.
 */
package com.talrorel.core.impl.protocol.send

import android.content.Context
import android.net.Uri
import app.helper.ext.normalizeUrl
import app.helper.ext.requireSuccess
import app.helper.ext.sanitizeDetail
import app.helper.ext.toMessageType
import app.helper.ext.toProto
import com.talrorel.core.common.chat.mention.Mention
import app.chat.failure.LDFailure
import app.sdk.im.core.check.SendSizeChecker
import app.log.Logger
import app.log.buildLogMessage
import app.im.protocol.encode.DefaultMessageCodec
import app.im.protocol.encode.MessageCodec
import app.sdk.im.core.message.send.FileParam
import app.sdk.im.core.message.send.MediaParam
import app.message.outgoing.MessageTask
import app.sdk.im.core.message.send.OutgoingMessageSender
import app.message.outgoing.OutgoingTaskStore
import app.chat.outgoing.SendMessageEvent as SendEvent
import app.sdk.im.core.message.send.ShareCardParam
import app.sdk.im.core.message.send.TextParam
import connection.transport.ReceiverHolder
import app.bootstrap2.NetworkStateHolder
import app.chat.codec.ChatProtoCodec
import app.store.state.MessageStorageRegistry
import app.sdk.im.core.transfer.MediaTransferRequest
import app.sdk.im.core.transfer.TransferRequest
import app.sdk.im.core.transfer.TransferRetryPolicy
import app.transfer.upload.TransferSnapshot
import app.sdk.im.core.transfer.TransferState
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessageType
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.common.error.toSdkException
import com.talrorel.core.impl.protocol.connection.LDConnectionState
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import com.talrorel.core.impl.protocol.receive.LDAckAwaiter
import com.talrorel.core.impl.session.LDSdkAuthState
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import com.talrorel.core.impl.storage.chat.LDChatRepository
import com.talrorel.core.impl.transfer.LDTransferManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import base.android.app.AppContext
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.withLock
import kotlin.coroutines.coroutineContext

/**
 * Uses DefaultMessageCodec unless another codec is given. With persistTasks false, tasks live only
 * in memoryTasks: findTask never reads the task file and finishTask skips the store.
 */
internal class LDMessageSendManager(
    private val builder: MessageCodec = DefaultMessageCodec,
    private val persistTasks: Boolean = true
) : OutgoingMessageSender {
    /**
     * The SupervisorJob keeps one failing child (a task run, a collector or a progress write) from
     * cancelling the other children of this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the ids of tasks that scheduleRun has scheduled and clearTask has not yet removed.
     * onReadyUserChanged only fails tasks found here.
     */
    private val activeTaskIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Holds one job per task id: the job launched by scheduleRun, which runTask also registers for
     * itself. An active entry makes scheduleRun return without launching, so a second run of the
     * same task is not started while one is live.
     */
    internal val runningJobs = ConcurrentHashMap<String, Job>()
    /**
     * Holds the watchdog job per task id. runTask launches it before the type-specific send, and
     * runTask's finally block or clearTask cancels it.
     */
    internal val watchdogJobs = ConcurrentHashMap<String, Job>()
    /**
     * Holds the event callback per task id. It is stored only after the pending row is persisted;
     * scheduleRun reads it when launching a run, and failTaskForSessionChange removes and invokes
     * it.
     */
    internal val listeners = ConcurrentHashMap<String, (SendEvent) -> Unit>()
    /**
     * Maps a task id to its LDTransferManager transfer id, so the progress observer can be removed
     * when the upload ends or the task is torn down.
     */
    private val transferIds = ConcurrentHashMap<String, String>()
    /**
     * Holds an in-memory copy of every saved task. saveTask writes here first and findTask reads
     * here first; flushRetryTasks and onReadyUserChanged scan only this map, never the persisted
     * store.
     */
    private val memoryTasks = ConcurrentHashMap<String, MessageTask>()

    /**
     * Four collectors start with the manager and live as long as its scope. Each network-state or
     * auth-state emission triggers a retry flush, whatever its value. The ready user id drives
     * onReadyUserChanged. A long-connection change triggers a flush only when the state maps to
     * CONNECTED.
     */
    init {
        scope.launch {
            NetworkStateHolder.stateFlow.collect {
                flushRetryTasks()
            }
        }
        scope.launch {
            // A change of ready user fails any still-active task whose sender differs from the new
            // user, and that includes a change to null.
            LDSdkSessionCoordinator.observeReadyUserId().collect { userId ->
                onReadyUserChanged(userId)
            }
        }
        scope.launch {
            LDSdkSessionCoordinator.authState.collect {
                flushRetryTasks()
            }
        }
        scope.launch {
            LDWsLongConnectionManager.observeState().map { it == LDConnectionState.CONNECTED }.collect { connected ->
                if (connected) {
                    flushRetryTasks()
                }
            }
        }
    }

    /**
     * Saves a QUEUED FILE task whose id is "file-" plus the message id, so message "m1" gives
     * "file-m1". It returns that id before the repository insert or any network work happens, so
     * progress and the outcome arrive only through the listener.
     */
    override fun sendFile(param: FileParam, listener: (SendEvent) -> Unit): String {
        val taskId = "file-${param.messageId}"
        logFlow(taskId, param.messageId, "create", "type=FILE conversationId=${param.conversationId}")
        // The task is saved before the repository insert, so that a failed insert can still find
        // it and mark it FAILED in persistOutgoingPendingAndEnqueue.
        saveTask(
            MessageTask(
                taskId = taskId,
                messageId = param.messageId,
                type = LDSendTaskType.FILE,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                status = LDSendTaskStatus.QUEUED,
                conversationId = param.conversationId,
                senderId = param.senderId,
                receiverId = param.receiverId,
                content = param.content,
                clientTime = param.clientTime,
                extra = param.extra,
                replyInfo = param.replyInfo,
                messageType = param.messageType,
                mimeType = param.mimeType,
                fileName = param.fileName,
                size = param.size,
                localUri = param.uri?.toString(),
                remoteUrl = param.remoteUrl,
                original = param.original
            )
        )
        // The insert runs on the manager scope, so a caller that reads the repository right after
        // sendFile returns may not see the pending row yet.
        persistOutgoingPendingAndEnqueue(taskId, param.messageId, listener) {
            val repository = chatRepositoryFor(param.senderId)
            // The pending row falls back to the FILE type number when the param gives no
            // messageType, and it keeps the file name in textExtra. A blank reply message id
            // becomes null instead of being stored as a quote id.
            repository.insertOutgoingPending(
                clientMsgId = param.messageId,
                conversationId = param.conversationId,
                senderId = param.senderId,
                receiverId = param.receiverId,
                messageType = param.messageType ?: ChatMessageType.FILE.number,
                content = param.content,
                extra = param.extra,
                mentions = null,
                quote = param.replyInfo?.let { ChatProtoCodec.encodeMessage(it.toProto()) },
                quoteMessageId = param.replyInfo?.messageId?.takeIf { it.isNotBlank() },
                quoteState = 0,
                shareCard = null,
                localPath = param.uri?.toString(),
                localThumbPath = null,
                mediaUrl = param.remoteUrl,
                thumbUrl = null,
                width = null,
                height = null,
                contentType = param.mimeType,
                textExtra = param.fileName,
                duration = null,
                fileSize = param.size,
                seq = 0L
            )
        }
        return taskId
    }

    /**
     * Share cards carry their card bytes in the task's contentBytes and in the row's shareCard
     * column. Both the task and the row take messageType from cardType, and at run time they go
     * through runText, as plain text does.
     */
    override fun sendShareCard(param: ShareCardParam, listener: (SendEvent) -> Unit): String {
        val taskId = "share-card-${param.messageId}"
        logFlow(taskId, param.messageId, "create", "type=SHARE_CARD conversationId=${param.conversationId}")
        val messageType = param.cardType.toMessageType()
        saveTask(
            MessageTask(
                taskId = taskId,
                messageId = param.messageId,
                type = LDSendTaskType.SHARE_CARD,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                status = LDSendTaskStatus.QUEUED,
                conversationId = param.conversationId,
                senderId = param.senderId,
                receiverId = param.receiverId,
                content = param.content,
                clientTime = param.clientTime,
                extra = param.extra,
                replyInfo = param.replyInfo,
                messageType = messageType,
                contentBytes = param.cardBytes
            )
        )
        persistOutgoingPendingAndEnqueue(taskId, param.messageId, listener) {
            val repository = chatRepositoryFor(param.senderId)
            repository.insertOutgoingPending(
                clientMsgId = param.messageId,
                conversationId = param.conversationId,
                senderId = param.senderId,
                receiverId = param.receiverId,
                messageType = param.cardType.toMessageType(),
                content = param.content,
                extra = param.extra,
                mentions = null,
                quote = param.replyInfo?.let { ChatProtoCodec.encodeMessage(it.toProto()) },
                quoteMessageId = param.replyInfo?.messageId?.takeIf { it.isNotBlank() },
                quoteState = 0,
                shareCard = param.cardBytes,
                localPath = null,
                localThumbPath = null,
                mediaUrl = null,
                thumbUrl = null,
                width = null,
                height = null,
                contentType = null,
                textExtra = null,
                duration = null,
                fileSize = null,
                seq = 0L
            )
        }
        return taskId
    }

    override fun sendMedia(param: MediaParam, listener: (SendEvent) -> Unit): String {
        val taskId = "media-${param.messageId}"
        // Non-positive dimensions are stored as null, so a width of 0 or -1 never reaches the task
        // or the row. They are sent as null unless an upload snapshot later supplies real values.
        val width = param.width?.takeIf { it > 0 }
        val height = param.height?.takeIf { it > 0 }
        logFlow(taskId, param.messageId, "create", "type=MEDIA conversationId=${param.conversationId}")
        saveTask(
            MessageTask(
                taskId = taskId,
                messageId = param.messageId,
                type = LDSendTaskType.MEDIA,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                status = LDSendTaskStatus.QUEUED,
                conversationId = param.conversationId,
                senderId = param.senderId,
                receiverId = param.receiverId,
                content = param.content,
                clientTime = param.clientTime,
                extra = param.extra,
                replyInfo = param.replyInfo,
                messageType = param.messageType,
                duration = param.duration,
                mimeType = param.mimeType,
                thumbKey = param.thumbKey,
                thumbUrl = param.thumbUrl,
                width = width,
                height = height,
                fileName = param.fileName,
                size = param.size,
                localUri = param.uri?.toString(),
                remoteUrl = param.remoteUrl,
                original = param.original
            )
        )
        // The media row falls back to the IMAGE type number when no messageType is given. The
        // thumbnail URL, duration, size and the filtered width and height are stored with the row
        // from the start.
        persistOutgoingPendingAndEnqueue(taskId, param.messageId, listener) {
            val repository = chatRepositoryFor(param.senderId)
            repository.insertOutgoingPending(
                clientMsgId = param.messageId,
                conversationId = param.conversationId,
                senderId = param.senderId,
                receiverId = param.receiverId,
                messageType = param.messageType ?: ChatMessageType.IMAGE.number,
                content = param.content,
                extra = param.extra,
                mentions = null,
                quote = param.replyInfo?.let { ChatProtoCodec.encodeMessage(it.toProto()) },
                quoteMessageId = param.replyInfo?.messageId?.takeIf { it.isNotBlank() },
                quoteState = 0,
                shareCard = null,
                localPath = param.uri?.toString(),
                localThumbPath = null,
                mediaUrl = param.remoteUrl,
                thumbUrl = param.thumbUrl,
                width = width,
                height = height,
                contentType = param.mimeType,
                textExtra = null,
                duration = param.duration,
                fileSize = param.size,
                seq = 0L
            )
        }
        return taskId
    }

    /**
     * Text tasks keep their mentions on the task for the packet builder and also encode them into
     * the row through ChatProtoCodec. messageType falls back to the TEXT type number.
     */
    override fun sendText(param: TextParam, listener: (SendEvent) -> Unit): String {
        val taskId = "text-${param.messageId}"
        logFlow(taskId, param.messageId, "create", "type=TEXT conversationId=${param.conversationId}")
        saveTask(
            MessageTask(
                taskId = taskId,
                messageId = param.messageId,
                type = LDSendTaskType.TEXT,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                status = LDSendTaskStatus.QUEUED,
                conversationId = param.conversationId,
                senderId = param.senderId,
                receiverId = param.receiverId,
                content = param.content,
                clientTime = param.clientTime,
                mentions = param.mentions,
                extra = param.extra,
                replyInfo = param.replyInfo,
                messageType = param.messageType
            )
        )
        persistOutgoingPendingAndEnqueue(taskId, param.messageId, listener) {
            val repository = chatRepositoryFor(param.senderId)
            repository.insertOutgoingPending(
                clientMsgId = param.messageId,
                conversationId = param.conversationId,
                senderId = param.senderId,
                receiverId = param.receiverId,
                messageType = param.messageType ?: ChatMessageType.TEXT.number,
                content = param.content,
                extra = param.extra,
                mentions = ChatProtoCodec.encodeMentions(param.mentions.map { Mention(it, "") }),
                quote = param.replyInfo?.let { ChatProtoCodec.encodeMessage(it.toProto()) },
                quoteMessageId = param.replyInfo?.messageId?.takeIf { it.isNotBlank() },
                quoteState = 0,
                shareCard = null,
                localPath = null,
                localThumbPath = null,
                mediaUrl = null,
                thumbUrl = null,
                width = null,
                height = null,
                contentType = null,
                textExtra = null,
                duration = null,
                fileSize = null,
                seq = 0L
            )
        }
        return taskId
    }

    /**
     * Follows one of two paths. If the task already has a non-blank remote URL after normalizeUrl,
     * the file is dispatched directly. Otherwise the local URI is uploaded through
     * LDTransferManager, the resulting URL and metadata are written to the task and the row, and
     * then the message is dispatched. CancellationException is rethrown, so coroutine cancellation
     * is never reported as a send failure.
     */
    private suspend fun runFile(task: MessageTask, listener: (SendEvent) -> Unit) {
        val remoteUrl = task.remoteUrl.normalizeUrl()?.takeIf { it.isNotBlank() }
        if (remoteUrl != null) {
            try {
                logFlow(task.taskId, task.messageId, "send", "type=FILE remoteUrl=$remoteUrl")
                dispatchAndAwaitAck(
                    task,
                    DispatchPayload(
                        remoteUrl = remoteUrl,
                        mimeType = task.mimeType,
                        totalBytes = task.size
                    ),
                    listener
                )
                logFlow(task.taskId, task.messageId, "success", "type=FILE remoteUrl=$remoteUrl")
                finishTask(task.taskId)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                handleFailure(task, throwable, listener)
            }
            return
        }
        // Without a remote URL the local URI is required. A missing one reaches handleFailure as
        // MESSAGE_URI_MISSING, which is not a connection error, so that attempt always ends in
        // failTask.
        val uri = task.localUri?.let { Uri.parse(it) }
        if (uri == null) {
            handleFailure(task, LDSdkError.MESSAGE_URI_MISSING.toSdkException("MsgSendManager"), listener)
            return
        }
        // onTransferSnapshot completes this once, on the first terminal transfer state (success,
        // failure or cancellation). The coroutine suspends on it until then.
        val completed = CompletableDeferred<TransferSnapshot>()
        // Tracks the task after the upload so that a later failure saves the uploaded remote URL.
        // A retried run then takes the direct-dispatch path instead of uploading again.
        var currentTask = task
        try {
            logFlow(task.taskId, task.messageId, "send", "type=FILE")
            updateStatus(task, LDSendTaskStatus.TRANSFERRING)
            // Each transfer snapshot is forwarded to onTransferSnapshot, which reports progress to
            // the listener and resolves completed.
            val transferId = LDTransferManager.runSendFile(
                taskId = task.taskId,
                request = TransferRequest(
                    task.conversationId,
                    task.messageId,
                    uri,
                    task.mimeType,
                    task.fileName,
                    task.original
                ),
                policy = TransferRetryPolicy(
                    120L,
                    onProgress = { snapshot -> onTransferSnapshot(task, snapshot, listener, completed) }
                )
            ).id
            // A null id only means that no observer is tracked for removal in the finally block.
            if (transferId != null) {
                transferIds[task.taskId] = transferId
            }
            val snapshot = completed.await()
            // The snapshot goes through requireSuccess before its URL or metadata is used;
            // anything it throws lands in the generic catch below.
            snapshot.requireSuccess()
            val uploadedUrl = snapshot.remoteUrl.normalizeUrl()
            // Snapshot values win over the task's values where present; for example, a snapshot
            // size of 2048 replaces a declared size of 2000. Null snapshot fields keep the task's
            // values. The status stays TRANSFERRING until dispatchAndAwaitAck saves DISPATCHING.
            currentTask = task.copy(
                updatedAt = System.currentTimeMillis(),
                nextRetryAt = null,
                status = LDSendTaskStatus.TRANSFERRING,
                mimeType = snapshot.mimeType ?: task.mimeType,
                size = snapshot.size ?: task.size,
                remoteUrl = uploadedUrl
            )
            saveTask(currentTask)
            // The row gets the uploaded URL, the mime type and the size. The thumbnail, width and
            // height stay null for files.
            repositoryForTask(task).updateOutgoingAttachmentMeta(
                task.messageId,
                uploadedUrl,
                null,
                currentTask.mimeType,
                null,
                null,
                currentTask.size
            )
            dispatchAndAwaitAck(
                currentTask,
                DispatchPayload(
                    remoteUrl = uploadedUrl,
                    mimeType = currentTask.mimeType,
                    totalBytes = currentTask.size
                ),
                listener
            )
            logFlow(task.taskId, task.messageId, "success", "type=FILE remoteUrl=$uploadedUrl")
            finishTask(task.taskId)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            // currentTask is passed instead of task, so the retry or failure record keeps any
            // upload result already saved.
            handleFailure(currentTask, throwable, listener)
        } finally {
            // This runs on success, failure and cancellation alike, so the transfer observer is
            // removed at the end of every run.
            transferIds.remove(task.taskId)?.let { LDTransferManager.removeObserver(it) }
        }
    }

    /**
     * Uses the same two-path flow as runFile, and adds the thumbnail URL, thumb key, width and
     * height. The thumbnail URL also serves as coverUrl in the Acked event.
     */
    private suspend fun runMedia(task: MessageTask, listener: (SendEvent) -> Unit) {
        val remoteUrl = task.remoteUrl.normalizeUrl()?.takeIf { it.isNotBlank() }
        if (remoteUrl != null) {
            val thumbUrl = task.thumbUrl.normalizeUrl()
            try {
                logFlow(task.taskId, task.messageId, "send", "type=MEDIA remoteUrl=$remoteUrl")
                dispatchAndAwaitAck(
                    task,
                    DispatchPayload(
                        remoteUrl = remoteUrl,
                        attachmentThumbUrl = thumbUrl,
                        coverUrl = thumbUrl,
                        mimeType = task.mimeType,
                        totalBytes = task.size,
                        attachmentWidth = task.width,
                        attachmentHeight = task.height
                    ),
                    listener
                )
                logFlow(task.taskId, task.messageId, "success", "type=MEDIA remoteUrl=$remoteUrl")
                finishTask(task.taskId)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                handleFailure(task, throwable, listener)
            }
            return
        }
        val uri = task.localUri?.let { Uri.parse(it) }
        if (uri == null) {
            handleFailure(task, LDSdkError.MESSAGE_URI_MISSING.toSdkException("MsgSendManager"), listener)
            return
        }
        val completed = CompletableDeferred<TransferSnapshot>()
        var currentTask = task
        try {
            logFlow(task.taskId, task.messageId, "send", "type=MEDIA")
            updateStatus(task, LDSendTaskStatus.TRANSFERRING)
            val transferId = LDTransferManager.runSendMedia(
                taskId = task.taskId,
                request = MediaTransferRequest(
                    task.conversationId,
                    task.messageId,
                    uri,
                    task.mimeType,
                    task.fileName,
                    original = task.original
                ),
                policy = TransferRetryPolicy(
                    120L,
                    onProgress = { snapshot -> onTransferSnapshot(task, snapshot, listener, completed) }
                )
            ).id
            if (transferId != null) {
                transferIds[task.taskId] = transferId
            }
            val snapshot = completed.await()
            snapshot.requireSuccess()
            // Dimensions from the upload snapshot replace the task's. If the snapshot has none,
            // the task values are kept, and these are already null for non-positive input.
            val width = snapshot.width ?: task.width
            val height = snapshot.height ?: task.height
            val thumbKey = snapshot.thumbKey ?: task.thumbKey
            val uploadedUrl = snapshot.remoteUrl.normalizeUrl()
            // The thumbnail falls back to the task's thumbUrl when the upload reports none, and it
            // is normalized in both cases.
            val uploadedThumbUrl = (snapshot.thumbUrl ?: task.thumbUrl).normalizeUrl()
            currentTask = task.copy(
                updatedAt = System.currentTimeMillis(),
                nextRetryAt = null,
                status = LDSendTaskStatus.TRANSFERRING,
                mimeType = snapshot.mimeType ?: task.mimeType,
                thumbKey = thumbKey,
                thumbUrl = uploadedThumbUrl,
                width = width,
                height = height,
                size = snapshot.size ?: task.size,
                remoteUrl = uploadedUrl
            )
            saveTask(currentTask)
            repositoryForTask(task).updateOutgoingAttachmentMeta(
                task.messageId,
                uploadedUrl,
                uploadedThumbUrl,
                currentTask.mimeType,
                width,
                height,
                currentTask.size
            )
            dispatchAndAwaitAck(
                currentTask,
                DispatchPayload(
                    remoteUrl = uploadedUrl,
                    attachmentThumbUrl = uploadedThumbUrl,
                    coverUrl = uploadedThumbUrl,
                    mimeType = currentTask.mimeType,
                    totalBytes = currentTask.size,
                    attachmentWidth = width,
                    attachmentHeight = height
                ),
                listener
            )
            logFlow(task.taskId, task.messageId, "success", "type=MEDIA remoteUrl=$uploadedUrl")
            finishTask(task.taskId)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            handleFailure(currentTask, throwable, listener)
        } finally {
            transferIds.remove(task.taskId)?.let { LDTransferManager.removeObserver(it) }
        }
    }

    /**
     * Text has no transfer phase, so Queued and Started are emitted directly before dispatch,
     * mirroring the events that an upload reports through onTransferSnapshot.
     */
    private suspend fun runText(task: MessageTask, listener: (SendEvent) -> Unit) {
        listener(SendEvent.Queued(task.taskId, task.messageId))
        listener(SendEvent.Started(task.taskId, task.messageId))
        logFlow(task.taskId, task.messageId, "send", "type=TEXT")
        try {
            dispatchAndAwaitAck(task, DispatchPayload(), listener)
            logFlow(task.taskId, task.messageId, "success", "type=TEXT")
            finishTask(task.taskId)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            handleFailure(task, throwable, listener)
        }
    }

    /**
     * Runs one attempt of a task. A task id with no stored task is cleared and ignored. Source
     * problems from preflightSource go straight to failTask, without the retry rule. After the
     * type-specific run, the finally block tears down the watchdog and the job entry and then
     * re-reads the task. If the attempt left it WAITING_RETRY, scheduleRetry plans the next run.
     */
    internal suspend fun runTask(taskId: String, listener: (SendEvent) -> Unit) {
        val task = findTask(taskId) ?: run {
            clearTask(taskId)
            return
        }
        // Registers the current coroutine's job, so that clearTask and failTaskForSessionChange
        // can cancel this run.
        runningJobs[taskId] = coroutineContext[Job]!!
        logFlow(task.taskId, task.messageId, "run.start", "type=${task.type} status=${task.status}")
        try {
            preflightSource(task)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            failTask(task, throwable, listener)
            return
        }
        try {
            // An unmet precondition at start goes through handleFailure, so only long-connection
            // failures are retried (by the finally below) and the rest fail the task.
            val error = checkSendPrecondition(task.senderId)
            if (error != null) {
                handleFailure(task, error.toSdkException("MsgSendManager"), listener)
                return
            }
            // Any watchdog left from an earlier attempt is cancelled before a new one starts,
            // which leaves at most one watchdog entry per task id.
            watchdogJobs.remove(task.taskId)?.cancel()
            logFlow(task.taskId, task.messageId, "watchdog.start", "timeoutMs=${timeoutMillis(task.type)}")
            watchdogJobs[task.taskId] = scope.launch {
                startWatchdog(task)
            }
            // SHARE_CARD reuses the text path because it has no upload step; its card bytes travel
            // inside the task to the codec.
            when (task.type) {
                LDSendTaskType.TEXT, LDSendTaskType.SHARE_CARD -> runText(task, listener)
                LDSendTaskType.MEDIA -> runMedia(task, listener)
                LDSendTaskType.FILE -> runFile(task, listener)
            }
        } finally {
            // This cleanup must come before scheduleRetry. scheduleRun returns early while
            // runningJobs holds an active job, and this run's own job is still active inside the
            // finally block.
            watchdogJobs.remove(taskId)?.cancel()
            runningJobs.remove(taskId)
            // The stored task is re-read because handleFailure saved a new copy. The local task
            // variable still holds the status from before the run.
            val latest = findTask(taskId)
            if (latest?.status == LDSendTaskStatus.WAITING_RETRY) {
                logFlow(latest.taskId, latest.messageId, "run.defer", "status=WAITING_RETRY")
                scheduleRetry(latest)
            }
        }
    }

    /**
     * Chooses between a delayed retry and a final failure for one failed attempt. On retry the
     * task is saved as WAITING_RETRY, and runTask's finally block schedules it.
     */
    internal suspend fun handleFailure(task: MessageTask, throwable: Throwable, listener: (SendEvent) -> Unit) {
        logFlow(task.taskId, task.messageId, "failure.capture", "message=${throwable.message}")
        // A retry needs three things. The incremented count must be at most 8, the failure must
        // be a long-connection error (CONNECTION_UNAVAILABLE or CONNECTION_CONNECT_TIMEOUT), and
        // the sender must still be the current user. For example, retryCount 8 gives next 9, so
        // the task fails.
        val nextRetryCount = task.retryCount + 1
        // A throwable that is not an LDSdkException gives a null sdkError, which matches neither
        // connection error, so it never qualifies for a retry.
        val shouldQueue = nextRetryCount <= MAX_RETRY_COUNT &&
            (throwable as? LDSdkException)?.sdkError.let {
                it == LDSdkError.CONNECTION_UNAVAILABLE || it == LDSdkError.CONNECTION_CONNECT_TIMEOUT
            } &&
            task.senderId == LDSdkSessionCoordinator.getCurrentUserId()
        if (shouldQueue) {
            enqueueOfflineRetry(
                task = task,
                throwable = throwable,
                listener = listener,
                retryCount = nextRetryCount
            )
            return
        }
        failTask(task, throwable, listener)
    }

    /**
     * Checks in a fixed order and returns the first problem: device network, then long connection,
     * then auth. For example, with both the network and the long connection down, the result is
     * NETWORK_UNAVAILABLE, not CONNECTION_UNAVAILABLE, and handleFailure does not retry it.
     */
    private fun checkSendPrecondition(userId: String?): LDSdkError? {
        if (!NetworkStateHolder.isConnected()) {
            return LDSdkError.NETWORK_UNAVAILABLE
        }
        if (!LDWsLongConnectionManager.isConnected()) {
            return LDSdkError.CONNECTION_UNAVAILABLE
        }
        // A null, empty or whitespace-only id counts as missing. Otherwise the trimmed id must
        // equal the current user id while auth is ONLINE; for example, " u1 " matches a current
        // user "u1".
        val normalizedUserId = userId?.trim()?.ifEmpty { null }
        if (
            normalizedUserId == null ||
            LDSdkSessionCoordinator.authState.value != LDSdkAuthState.ONLINE ||
            LDSdkSessionCoordinator.getCurrentUserId() != normalizedUserId
        ) {
            return LDSdkError.AUTH_NOT_ONLINE
        }
        return null
    }

    /**
     * Gives the per-type timeout: 60 s for text and share cards, 300 s for media and files.
     * runTask logs it when it starts the watchdog.
     */
    internal fun timeoutMillis(type: LDSendTaskType): Long {
        return when (type) {
            LDSendTaskType.TEXT, LDSendTaskType.SHARE_CARD -> 60_000L
            LDSendTaskType.MEDIA, LDSendTaskType.FILE -> 300_000L
        }
    }

    /**
     * Final step of every send path. The preconditions are checked again because time may have
     * passed since runTask's check, for example during an upload. The row is set to state 4 with
     * progress 95 before the packet is built. The listener gets Dispatched(95) and then the
     * transport progress. The method returns only after LDAckAwaiter confirms the message within
     * 20 s; otherwise it throws ACK_TIMEOUT.
     */
    private suspend fun dispatchAndAwaitAck(
        task: MessageTask,
        payload: DispatchPayload,
        listener: (SendEvent) -> Unit
    ) {
        checkSendPrecondition(task.senderId)?.let { error ->
            throw error.toSdkException("MsgSendManager")
        }
        // DISPATCHING is saved before the packet is built, so a failure during build or send
        // leaves that stored status until handleFailure replaces it.
        updateStatus(task, LDSendTaskStatus.DISPATCHING)
        val repo = repositoryForTask(task)
        repo.updateSendingProgress(task.messageId, 4, 95)
        Logger.debug(
            "MsgSendManager",
            buildLogMessage(
                "SEND_PACKET",
                "dispatch",
                "messageId" to task.messageId,
                "type" to task.type,
                "conversationId" to task.conversationId,
                "senderId" to task.senderId,
                "receiverId" to task.receiverId
            )
        )
        val bytes = builder.buildChatMessage(
            task,
            fileUrl = payload.remoteUrl,
            thumbnailUrl = payload.attachmentThumbUrl,
            mimeType = payload.mimeType,
            size = payload.totalBytes,
            width = payload.attachmentWidth,
            height = payload.attachmentHeight
        )
        listener(SendEvent.Dispatched(task.taskId, task.messageId, 95))
        // The sender is compared again just before the bytes leave. A user switch after the
        // precondition check raises SESSION_USER_CHANGED instead of sending under another session.
        if (LDSdkSessionCoordinator.getCurrentUserId() != task.senderId) {
            throw LDSdkError.SESSION_USER_CHANGED.toSdkException("MsgSendManager")
        }
        // Each progress value the transport reports is forwarded as another Dispatched event after
        // the initial 95.
        ReceiverHolder.transport.sendPayload(bytes) { progress: Int ->
            listener(SendEvent.Dispatched(task.taskId, task.messageId, progress))
        }
        // Ack waiting is keyed by sender and message id. A false result after 20_000 ms becomes
        // ACK_TIMEOUT, which handleFailure does not retry.
        val acked = LDAckAwaiter.awaitAck(task.senderId, task.messageId, 20_000L)
        if (!acked) {
            throw LDSdkError.ACK_TIMEOUT.toSdkException("MsgSendManager")
        }
        listener(
            SendEvent.Acked(
                taskId = task.taskId,
                messageId = task.messageId,
                remoteUrl = payload.remoteUrl,
                thumbUrl = payload.attachmentThumbUrl,
                coverUrl = payload.coverUrl,
                width = payload.attachmentWidth,
                height = payload.attachmentHeight
            )
        )
    }

    /**
     * Saves a copy of the given task with the new status and a fresh timestamp, and always clears
     * nextRetryAt.
     */
    private fun updateStatus(task: MessageTask, status: LDSendTaskStatus) {
        saveTask(task.copy(updatedAt = System.currentTimeMillis(), nextRetryAt = null, status = status))
    }

    /**
     * Saves the task as WAITING_RETRY with the new count, a backoff deadline and the failure
     * message. It then resets the row's progress to 0 under state 4 and reports Queued to the
     * listener. It schedules nothing itself; runTask's finally block or a later flush picks the
     * task up.
     */
    private suspend fun enqueueOfflineRetry(
        task: MessageTask,
        throwable: Throwable,
        listener: (SendEvent) -> Unit,
        retryCount: Int
    ) {
        val now = System.currentTimeMillis()
        // retryCount arrives already incremented, so the first retry uses exponent 0.
        val sanitizedRetryCount = (retryCount - 1).coerceAtLeast(0)
        // The delay is 2 s doubled for each earlier retry and capped at 60 s. retryCount 1 gives
        // 2_000 ms, 3 gives 8_000 ms and 5 gives 32_000 ms; 6 gives 64_000 ms, which is clamped to
        // 60_000 ms. Capping the exponent at 6 keeps the shift small for large counts.
        val delayMs = MAX_RETRY_DELAY_MS
            .coerceAtMost(WS_RETRY_BASE_DELAY_MS * (1L shl sanitizedRetryCount.coerceAtMost(6)))
        val nextRetryAt = now + delayMs
        // Falls back to a fixed message when the throwable has none.
        val message = throwable.message ?: "发送失败，等待重试"
        saveTask(
            task.copy(
                updatedAt = System.currentTimeMillis(),
                retryCount = retryCount,
                nextRetryAt = nextRetryAt,
                status = LDSendTaskStatus.WAITING_RETRY,
                failureMessage = message
            )
        )
        val repo = repositoryForTask(task)
        repo.updateSendingProgress(task.messageId, 4, 0)
        logFlow(task.taskId, task.messageId, "retry.waiting", "retryCount=$retryCount nextRetryAt=$nextRetryAt")
        listener(SendEvent.Queued(task.taskId, task.messageId))
    }

    /**
     * Records the final failure. The task is saved as FAILED and the row is marked failed with the
     * throwable's message. The listener gets Failed, carrying the exception's own LDFailure or
     * else MESSAGE_SEND_FAILED, and then all runtime entries are cleared. The FAILED record stays
     * in memoryTasks and in the store.
     */
    private suspend fun failTask(task: MessageTask, throwable: Throwable, listener: (SendEvent) -> Unit) {
        saveTask(
            task.copy(
                updatedAt = System.currentTimeMillis(),
                nextRetryAt = null,
                status = LDSendTaskStatus.FAILED,
                failureMessage = throwable.message ?: "发送失败"
            )
        )
        val repo = repositoryForTask(task)
        repo.markFailedByMessageId(
            messageId = task.messageId,
            errorCode = null,
            errorMessage = throwable.message ?: "发送失败"
        )
        logFlow(task.taskId, task.messageId, "failure", "type=${task.type} message=${throwable.message}")
        listener(
            SendEvent.Failed(
                task.taskId,
                task.messageId,
                buildFailure(throwable, LDSdkError.MESSAGE_SEND_FAILED, throwable.message)
            )
        )
        clearTask(task.taskId)
    }

    /**
     * Used when the ready user changes while a task is in progress. Unlike failTask, it first
     * cancels the run, the watchdog and the transfer. It reports SESSION_USER_CHANGED with its own
     * failure record, and it removes the listener before invoking it, so the listener is called at
     * most once here.
     */
    private suspend fun failTaskForSessionChange(task: MessageTask) {
        runningJobs.remove(task.taskId)?.cancel()
        watchdogJobs.remove(task.taskId)?.cancel()
        LDTransferManager.cancelTask(task.taskId)
        transferIds.remove(task.taskId)?.let { LDTransferManager.removeObserver(it) }
        val message = "sdk session user changed"
        saveTask(
            task.copy(
                updatedAt = System.currentTimeMillis(),
                nextRetryAt = null,
                status = LDSendTaskStatus.FAILED,
                failureMessage = message
            )
        )
        val repo = repositoryForTask(task)
        repo.markFailedByMessageId(
            messageId = task.messageId,
            errorCode = null,
            errorMessage = message
        )
        listeners.remove(task.taskId)?.invoke(
            SendEvent.Failed(
                task.taskId,
                task.messageId,
                LDFailure(
                    LDSdkError.SESSION_USER_CHANGED.code,
                    LDSdkError.SESSION_USER_CHANGED,
                    sanitizeDetail(null),
                    sanitizeDetail(message)
                )
            )
        )
        logFlow(task.taskId, task.messageId, "failure", "type=${task.type} message=$message")
        clearTask(task.taskId)
    }

    /**
     * Handles success. The task is dropped from memory and, when persisting, from the store, and
     * then its runtime entries are cleared.
     */
    private fun finishTask(taskId: String) {
        val task = findTask(taskId)
        logFlow(taskId, task?.messageId, "finish.success", null)
        memoryTasks.remove(taskId)
        if (persistTasks) {
            // The read-modify-write happens under the store lock, so other holders of that lock
            // cannot interleave between readAll and writeAll.
            OutgoingTaskStore.lock.withLock {
                val tasks = OutgoingTaskStore.readAll()
                // The store file is rewritten only when the id was actually present.
                if (tasks.remove(taskId) != null) {
                    OutgoingTaskStore.writeAll(tasks)
                }
            }
        }
        clearTask(taskId)
    }

    /**
     * Removes every runtime entry for a task id and cancels its run and watchdog jobs. The task
     * record in memoryTasks and in the store is left as it is. Because the registered run job is
     * cancelled, calling this from inside runTask cancels the calling coroutine at its next
     * suspension point.
     */
    private fun clearTask(taskId: String) {
        logFlow(taskId, null, "runtime.clear", null)
        activeTaskIds.remove(taskId)
        runningJobs.remove(taskId)?.cancel()
        watchdogJobs.remove(taskId)?.cancel()
        transferIds.remove(taskId)
        listeners.remove(taskId)
    }

    /**
     * Launches the repository insert on the manager scope. On failure, the stored task is marked
     * FAILED and reported with MESSAGE_PERSIST_FAILED, unless the exception carries its own
     * LDFailure. On success, the listener is registered and the task is scheduled to run at once.
     * Since the listener is stored only after a successful insert, no run is scheduled for a
     * message whose pending row was not written.
     */
    private fun persistOutgoingPendingAndEnqueue(
        taskId: String,
        messageId: String,
        listener: (SendEvent) -> Unit,
        persistAction: suspend () -> Unit
    ) {
        scope.launch {
            // runCatching also catches CancellationException, so a cancelled insert is handled
            // like a failed one.
            val result = runCatching { persistAction() }
            if (result.isFailure) {
                val throwable = result.exceptionOrNull()
                val message = throwable?.message ?: "persist outgoing pending failed"
                logFlow(taskId, messageId, "persist.failure", "message=$message")
                // If the task has already vanished, there is nothing to mark: the runtime state is
                // cleared and no event is sent.
                val task = findTask(taskId)
                if (task == null) {
                    clearTask(taskId)
                    return@launch
                }
                saveTask(
                    task.copy(
                        updatedAt = System.currentTimeMillis(),
                        nextRetryAt = null,
                        status = LDSendTaskStatus.FAILED,
                        failureMessage = message
                    )
                )
                listener(
                    SendEvent.Failed(
                        taskId,
                        messageId,
                        buildFailure(throwable, LDSdkError.MESSAGE_PERSIST_FAILED, message)
                    )
                )
                clearTask(taskId)
                return@launch
            }
            listeners[taskId] = listener
            val task = findTask(taskId)
            logFlow(taskId, task?.messageId, "enqueue", "delayMs=0")
            scheduleRun(taskId, 0L)
        }
    }

    /**
     * Updates memory first, and then the store when persistTasks is set. Every status change in
     * this class passes through here.
     */
    private fun saveTask(task: MessageTask) {
        memoryTasks[task.taskId] = task
        if (persistTasks) {
            OutgoingTaskStore.addTask(task)
        }
    }

    /**
     * A memory hit wins. On a miss with persistence on, the task file in filesDir is parsed; a
     * missing, empty or unparsable file yields null instead of an exception.
     */
    internal fun findTask(taskId: String): MessageTask? {
        val task = memoryTasks[taskId]
        if (task != null) {
            return task
        }
        if (!persistTasks) {
            return null
        }
        // Reads the persisted task file directly while holding the store lock.
        return OutgoingTaskStore.lock.withLock {
            val file = File(AppContext.getApp().filesDir, "im_outgoing_tasks.json")
            val tasks: Map<String, MessageTask> = if (file.exists() && file.length() > 0L) {
                runCatching {
                    OutgoingTaskStore.gson.fromJson<Map<String, MessageTask>>(
                        file.readText(),
                        OutgoingTaskStore.taskMapType
                    ) ?: LinkedHashMap()
                }.getOrElse { LinkedHashMap() }
            } else {
                LinkedHashMap()
            }
            tasks[taskId]
        }
    }

    /**
     * The fast path skips tasks whose run is still active. compute then repeats the check
     * atomically, so two callers racing here leave at most one live job. The listener is captured
     * now and falls back to a no-op when none is registered.
     */
    private fun scheduleRun(taskId: String, delayMs: Long) {
        if (runningJobs[taskId]?.isActive == true) return
        activeTaskIds.add(taskId)
        val task = findTask(taskId)
        logFlow(taskId, task?.messageId, "schedule", "delayMs=$delayMs")
        val scheduledListener = listeners[taskId] ?: {}
        runningJobs.compute(taskId) { _, current ->
            if (current?.isActive == true) {
                current
            } else {
                scope.launch {
                    delay(delayMs)
                    runTask(taskId, scheduledListener)
                }
            }
        }
    }

    private fun scheduleRetry(task: MessageTask) {
        // Retries are scheduled only while the network snapshot is available and isConnected is
        // true. Otherwise the task stays WAITING_RETRY until a network, auth or connection
        // emission calls flushRetryTasks.
        if (!NetworkStateHolder.snapshotFlow.value.available) {
            return
        }
        if (!NetworkStateHolder.isConnected()) {
            return
        }
        val now = System.currentTimeMillis()
        // Gives the remaining wait until nextRetryAt, never negative. A deadline 8_000 ms ahead
        // gives 8_000; a past or missing deadline gives 0.
        val delayMs = ((task.nextRetryAt ?: now) - now).coerceAtLeast(0L)
        scheduleRun(task.taskId, delayMs)
    }

    /**
     * Starts at once every in-memory WAITING_RETRY task whose deadline has passed or is unset,
     * under the same network checks as scheduleRetry. Tasks that exist only in the persisted store
     * are not picked up here, and scheduleRun skips tasks that are already running.
     */
    internal fun flushRetryTasks() {
        if (!NetworkStateHolder.snapshotFlow.value.available) {
            return
        }
        if (!NetworkStateHolder.isConnected()) {
            return
        }
        val now = System.currentTimeMillis()
        memoryTasks.values
            .filter { task -> task.status == LDSendTaskStatus.WAITING_RETRY }
            .filter { task -> (task.nextRetryAt ?: now) <= now }
            .forEach { task ->
                logFlow(task.taskId, task.messageId, "retry.flush", null)
                scheduleRun(task.taskId, 0L)
            }
    }

    /**
     * Gives callers outside the class access to onReadyUserChanged.
     */
    internal suspend fun failStaleTasks(userId: String?) = onReadyUserChanged(userId)

    /**
     * Fails, through failTaskForSessionChange, every scheduled task that is not in SUCCESS,
     * CANCELLED or FAILED and whose sender differs from userId. A null userId matches no sender,
     * so every such task fails.
     */
    private suspend fun onReadyUserChanged(userId: String?) {
        memoryTasks.values
            .filter { task -> activeTaskIds.contains(task.taskId) }
            .filter { task ->
                task.status !in listOf(
                    LDSendTaskStatus.SUCCESS,
                    LDSendTaskStatus.CANCELLED,
                    LDSendTaskStatus.FAILED
                )
            }
            .filter { task -> task.senderId != userId }
            .forEach { task ->
                failTaskForSessionChange(task)
            }
    }

    /**
     * Turns each transfer snapshot into listener events and resolves completed on the first
     * terminal state; later terminal snapshots are ignored. For the in-progress states, it also
     * writes a send state and the progress to the row on the manager scope.
     */
    private fun onTransferSnapshot(
        task: MessageTask,
        snapshot: TransferSnapshot,
        listener: (SendEvent) -> Unit,
        completed: CompletableDeferred<TransferSnapshot>
    ) {
        // Converts the fraction to a percent, truncated and clamped: 0.437 gives 43, 1.2 gives 100
        // and a negative value gives 0.
        val progress = (snapshot.progress * 100).toInt().coerceIn(0, 100)
        when (snapshot.state) {
            TransferState.Queued, TransferState.Waiting -> {
                listener(SendEvent.Queued(task.taskId, task.messageId))
            }
            TransferState.Started, TransferState.Preparing -> {
                listener(SendEvent.Started(task.taskId, task.messageId))
            }
            TransferState.Paused -> {
                listener(SendEvent.Paused(task.taskId, task.messageId, progress))
            }
            TransferState.Uploading, TransferState.Transferring -> {
                listener(SendEvent.Progress(task.taskId, task.messageId, progress))
            }
            // The three terminal groups are not told apart here; each one resolves completed with
            // the snapshot, and the caller then passes it to requireSuccess.
            TransferState.Succeeded, TransferState.Completed -> {
                if (!completed.isCompleted) {
                    completed.complete(snapshot)
                }
            }
            TransferState.Failed, TransferState.Error -> {
                if (!completed.isCompleted) {
                    completed.complete(snapshot)
                }
            }
            TransferState.Cancelled, TransferState.Aborted -> {
                if (!completed.isCompleted) {
                    completed.complete(snapshot)
                }
            }
            else -> Unit
        }
        // Local send state stored with the message while the attachment is transferring.
        val sendState = when (snapshot.state) {
            TransferState.Started, TransferState.Preparing -> 1
            TransferState.Paused -> 2
            TransferState.Uploading, TransferState.Transferring -> 3
            else -> null
        }
        if (sendState != null) {
            scope.launch {
                repositoryForTask(task).updateSendingProgress(task.messageId, sendState, progress)
            }
        }
    }

    /**
     * Checks only MEDIA and FILE tasks that still need an upload. The declared size is checked
     * first, then the size actually readable from the local URI; a null or blank URI skips the
     * second check. Anything SendSizeChecker throws reaches runTask, which fails the task without
     * a retry.
     */
    private fun preflightSource(task: MessageTask) {
        if (task.type != LDSendTaskType.MEDIA && task.type != LDSendTaskType.FILE) {
            return
        }
        val remoteUrl = task.remoteUrl.normalizeUrl()
        if (remoteUrl != null && !remoteUrl.isBlank()) {
            return
        }
        val typeName = task.type.name.lowercase(Locale.ROOT)
        SendSizeChecker.check(task.size, "send $typeName param")
        val uri = task.localUri?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) } ?: return
        val context: Context = AppContext.getApp()
        val detail = "send $typeName preflight uri"
        // Prefer the descriptor's stat size; fall back to the provider's _size column.
        val statSize = runCatching {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                descriptor.statSize.takeIf { it >= 0L }
            }
        }.getOrNull()
        // Each lookup is wrapped in runCatching, so a provider that throws, returns no cursor or
        // lacks the column yields a null size for the checker.
        val size = statSize ?: runCatching {
            context.contentResolver.query(uri, arrayOf("_size"), null, null, null)?.use { cursor ->
                val columnIndex = cursor.getColumnIndex("_size")
                if (columnIndex != -1 && cursor.moveToFirst() && !cursor.isNull(columnIndex)) {
                    cursor.getLong(columnIndex)
                } else {
                    null
                }
            }
        }.getOrNull()
        SendSizeChecker.check(size, detail)
    }

    /**
     * Every repository access for a task goes to the storage of the task's sender, not of the
     * current user.
     */
    private fun repositoryForTask(task: MessageTask): LDChatRepository {
        return chatRepositoryFor(task.senderId)
    }

    private fun chatRepositoryFor(userId: String): LDChatRepository {
        return MessageStorageRegistry.forUser(userId).chatRepository
    }

    /**
     * An LDSdkException keeps its own failure, including its code and detail. Any other throwable,
     * or none, gets the fallback code with the sanitized message.
     */
    private fun buildFailure(
        throwable: Throwable?,
        fallback: LDSdkError,
        message: String?
    ): LDFailure {
        if (throwable is LDSdkException) {
            return throwable.failure
        }
        return LDFailure(
            fallback.code,
            fallback,
            sanitizeDetail(null),
            sanitizeDetail(message)
        )
    }

    /**
     * Every step log shares the SEND_FLOW tag and the taskId, messageId and detail keys, so one
     * task's path can be followed across steps.
     */
    private fun logFlow(taskId: String, messageId: String?, step: String, detail: String?) {
        Logger.info(
            "MsgSendManager",
            buildLogMessage(
                "SEND_FLOW",
                step,
                "taskId" to taskId,
                "messageId" to messageId,
                "detail" to detail
            )
        )
    }

    /**
     * Carries the attachment fields for dispatchAndAwaitAck. Every field defaults to null, which
     * is what text and share cards send. coverUrl is not passed to the codec and appears only in
     * the Acked event.
     */
    private data class DispatchPayload(
        val remoteUrl: String? = null,
        val attachmentThumbUrl: String? = null,
        val coverUrl: String? = null,
        val mimeType: String? = null,
        val totalBytes: Long? = null,
        val attachmentWidth: Int? = null,
        val attachmentHeight: Int? = null
    )

    /**
     * Sets the retry limits that handleFailure and enqueueOfflineRetry read: up to 8 retries, with
     * delays starting at 2 s and doubling to a 60 s cap.
     */
    private companion object {
        const val MAX_RETRY_COUNT = 8
        const val MAX_RETRY_DELAY_MS = 60_000L
        const val WS_RETRY_BASE_DELAY_MS = 2_000L
    }
}
