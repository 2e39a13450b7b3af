/*
 * Runs file downloads, file sends and media sends as coroutines on one shared supervisor scope and
 * reports every step as a TransferSnapshot. Each start or submit call captures the current epoch,
 * registers a Job and an observer, then launches a private run function that publishes Queued,
 * then progress snapshots, then a terminal snapshot through publishSnapshot. publishSnapshot keeps
 * the per-task state map, prunes expired and overflowing terminal entries, emits to the runtime
 * center's update sink and posts a TransferDomainEvent. The single collector started by
 * ensureStarted passes those updates to registered observers. reset bumps the epoch, cancels every
 * job and clears all state.
 */
package com.talrorel.core.impl.transfer

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.event.LDDomainEventBus
import com.talrorel.core.impl.transfer.upload.LDDefaultMediaPreprocessor
import com.talrorel.core.impl.transfer.upload.LDDefaultUploadGateway
import com.talrorel.core.impl.transfer.upload.LDMediaUploadCoordinator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.chat.failure.LDFailure
import sdk.chat.core.impl.event.TransferDomainEvent
import app.store.state.MessageStorageRegistry
import sdk.chat.core.impl.transfer.DownloadCancelled
import sdk.chat.core.impl.transfer.DownloadFailed
import sdk.chat.core.impl.transfer.DownloadQueued
import sdk.chat.core.impl.transfer.DownloadRequest
import sdk.chat.core.impl.transfer.DownloadRunning
import sdk.chat.core.impl.transfer.DownloadSucceeded
import sdk.chat.core.impl.transfer.LDTransferRuntimeCenter
import sdk.chat.core.impl.transfer.ObserverRegistry
import sdk.chat.core.impl.transfer.SendFileCancelled
import sdk.chat.core.impl.transfer.SendFileFailed
import sdk.chat.core.impl.transfer.SendFileHandle
import sdk.chat.core.impl.transfer.SendFilePreparing
import sdk.chat.core.impl.transfer.SendFileQueued
import sdk.chat.core.impl.transfer.SendFileRequest
import sdk.chat.core.impl.transfer.SendFileSucceeded
import sdk.chat.core.impl.transfer.SendFileUploading
import sdk.chat.core.impl.transfer.SendMediaCancelled
import sdk.chat.core.impl.transfer.SendMediaFailed
import sdk.chat.core.impl.transfer.SendMediaPreparing
import sdk.chat.core.impl.transfer.SendMediaQueued
import sdk.chat.core.impl.transfer.SendMediaRequest
import sdk.chat.core.impl.transfer.SendMediaSucceeded
import sdk.chat.core.impl.transfer.SendMediaUploading
import app.transfer.upload.TransferSnapshot
import app.transfer.upload.UploadPlan
import app.sdk.im.core.transfer.TransferRetryPolicy
import app.transfer.download.DownloadUtils
import app.util.ContactHelper
import java.util.UUID
import app.chat.api.MessageActionManager
import app.sdk.core.api.transfer.model.TransferTask
import app.sdk.core.common.transfer.event.TransferEvent
import app.sdk.core.impl.transfer.download.DownloadRegistry
import app.transfer.upload.TransferParam
import com.talrorel.core.common.transfer.model.LDFileScope
import com.talrorel.core.impl.transfer.download.LDDownloadStartHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object LDTransferManager {
    /**
     * Every task's Job is made a child of this scope's SupervisorJob, so one task failing does not
     * cancel the other tasks or the observer collector.
     */
    val appScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    private val runtimeCenter = LDTransferRuntimeCenter()
    private val observerRegistry = ObserverRegistry()
    /**
     * Maps a task id to the Job from registerJob. It is paired with taskTypes, and both maps are
     * changed together under lock by registerJob, cancelTask, removeJob and reset.
     */
    private val jobMap = ConcurrentHashMap<String, Job>()
    private val taskTypes = ConcurrentHashMap<String, LDTransferTaskType>()
    /**
     * Guards the jobMap/taskTypes pairs and the read-copy-write of runtimeCenter.states together
     * with terminalAt in publishSnapshot and reset.
     */
    private val lock = Any()
    /**
     * True while the update collector launched by ensureStarted is running.
     */
    private val started = AtomicBoolean(false)
    /**
     * Bumped by reset. Each task captures it when submitted and passes it to every
     * publishSnapshot, which drops snapshots whose epoch no longer matches.
     */
    private val epoch = AtomicLong(0)

    fun ensureStarted() {
        // Only the first caller after a stop wins the compare-and-set, so at most one collector
        // runs at a time.
        if (!started.compareAndSet(false, true)) return
        appScope.launch {
            // Every update emitted by the runtime center is passed to all registered observers.
            // The registry also receives runtimeCenter itself.
            runtimeCenter.updates.collect { update ->
                observerRegistry.notifyAll(update = update, runtimeCenter = runtimeCenter)
            }
        }.invokeOnCompletion {
            // Clearing the flag once the collector ends, by cancellation or an error, lets the
            // next ensureStarted launch a new one.
            started.set(false)
        }
    }

    fun registerObserver(taskId: String, param: TransferRetryPolicy): String {
        ensureStarted()
        // The latest snapshot is read before the observer is added, so an observer that registers
        // late still gets the task's current state.
        val latest = runtimeCenter.states.value[taskId]
        val observerId = UUID.randomUUID().toString()
        // A negative interval is clamped to 0. The entry keeps the task id so the registry can
        // match later updates to this observer.
        observerRegistry.observers[observerId] = ObserverRegistry.Entry(
            taskId,
            param.intervalMs.coerceAtLeast(0L),
            param.listener,
            param.executor
        )
        if (latest != null) {
            // Only the new observer gets this replay, flagged replay = true. Other observers of
            // the task are not notified again.
            observerRegistry.notify(observerId = observerId, snapshot = latest, replay = true)
        }
        return observerId
    }

    fun removeObserver(observerId: String) {
        observerRegistry.observers.remove(observerId)
    }

    fun registerJob(taskId: String, type: LDTransferTaskType, job: Job) {
        synchronized(lock) {
            // Registering an id that is already in use replaces the earlier job and type. The
            // replaced job is not cancelled here.
            jobMap[taskId] = job
            taskTypes[taskId] = type
        }
    }

    fun cancelTask(taskId: String) {
        // Both entries are removed in one locked step, and the job is cancelled after leaving the
        // lock. An unknown or finished id yields null, and nothing happens.
        val job = synchronized(lock) {
            taskTypes.remove(taskId)
            jobMap.remove(taskId)
        }
        // Cancelling makes the task's run function catch CancellationException and publish its
        // Cancelled snapshot before rethrowing.
        job?.cancel()
    }

    fun publishSnapshot(epoch: Long, snapshot: TransferSnapshot) {
        // One timestamp serves both the terminal stamp and the domain event's ts.
        val now = System.currentTimeMillis()
        // This block is serialized with reset. Returning from inside synchronized exits
        // publishSnapshot itself, so a stale snapshot reaches neither the update sink nor the
        // domain event bus.
        synchronized(lock) {
        // Snapshots from tasks started before the last reset are dropped.
        if (epoch != this.epoch.get()) return
        // Terminal states stamp the task with now, and that stamp drives retention and eviction
        // below. Any other state removes the stamp, so a task that moves back to a non-terminal
        // state is exempt from both.
        when (snapshot.state) {
            SendMediaSucceeded, SendMediaFailed, SendMediaCancelled,
            SendFileSucceeded, SendFileFailed, SendFileCancelled,
            DownloadSucceeded, DownloadFailed, DownloadCancelled -> runtimeCenter.terminalAt[snapshot.taskId] = now
            else -> runtimeCenter.terminalAt.remove(snapshot.taskId)
        }
        val states = runtimeCenter.states
        // A new LinkedHashMap replaces the value instead of the current one being mutated, so
        // anyone holding the previous map keeps it unchanged. Putting an existing id keeps that
        // id's original insertion position.
        states.value = LinkedHashMap(states.value).apply {
            put(snapshot.taskId, snapshot)
        }
        val current = runtimeCenter.states.value
        if (current.isNotEmpty()) {
            var working = current
            // Terminal tasks that outlived their retention are dropped.
            val expired = runtimeCenter.terminalAt.entries.asSequence()
                .filter { now - it.value >= runtimeCenter.terminalRetentionMs }
                .map { it.key }
                .toSet()
            // Expiry is only checked when some snapshot is published. For example, if
            // terminalRetentionMs were 60000, a task stamped at 1000 would be dropped on the first
            // publish at which now is 61000 or later.
            if (expired.isNotEmpty()) {
                working = LinkedHashMap(working).apply {
                    expired.forEach { remove(it) }
                }
                expired.forEach { runtimeCenter.terminalAt.remove(it) }
            }
            // Above 300 entries, the oldest terminal tasks are evicted first.
            if (working.size > 300) {
                // Worked example: 305 entries give an overflow of 5. If only 3 of them are
                // terminal, those 3 are removed and 302 remain, because tasks still in progress
                // are never evicted.
                val overflow = working.size - 300
                // Sorting by terminal timestamp puts the longest-finished tasks first. The
                // snapshot just published, stamped with now, sorts last.
                val terminalOrdered = runtimeCenter.terminalAt.entries.asSequence()
                    .sortedBy { it.value }
                    .map { it.key }
                    .toList()
                if (terminalOrdered.isNotEmpty()) {
                    val toRemove = terminalOrdered.take(minOf(overflow, terminalOrdered.size))
                    working = LinkedHashMap(working).apply {
                        toRemove.forEach { remove(it) }
                    }
                    toRemove.forEach { runtimeCenter.terminalAt.remove(it) }
                }
            }
            // Identity check: states is written a second time only when pruning built a new map.
            if (working !== current) {
                runtimeCenter.states.value = working
            }
        }
        }
        // Emitted after the lock is released. The collector started in ensureStarted delivers it
        // to observers.
        runtimeCenter.updateSink.tryEmit(snapshot)
        // Progress in 0..1 is scaled to a whole percent and clamped, so 0.456 gives 45 and 1.2
        // gives 100. The state name is the class name of the state value. The error text is the
        // failure's raw message, else its detail, else the resolved SDK error's name, else null.
        LDDomainEventBus.publish(
            TransferDomainEvent(
                owner = MessageStorageRegistry.getOwner(),
                requestId = LDDomainEventBus.randomUuid(),
                ts = now,
                taskId = snapshot.taskId,
                state = snapshot.state.javaClass.simpleName,
                progress = (snapshot.progress * 100).toInt().coerceIn(0, 100),
                mediaType = snapshot.taskType.name,
                estimatedBytes = snapshot.totalBytes?.toString(),
                thumbnailPath = snapshot.thumbnailPath,
                mediumPath = snapshot.localPath,
                originalName = snapshot.fileName,
                error = snapshot.failure?.rawMessage ?: snapshot.failure?.detail
                    ?: snapshot.failure?.resolvedSdkError?.name
            )
        )
    }

    /**
     * Returns at once. The download runs on appScope and is reported through snapshots to the
     * observer built from param.
     */
    fun startDownload(taskId: String, request: DownloadRequest, param: TransferRetryPolicy): SendFileHandle {
        ensureStarted()
        // Captured before anything is registered, so a reset that happens later makes this task's
        // snapshots stale.
        val epoch = epoch.get()
        // The job is created and registered before the coroutine is launched, so it is in jobMap
        // before its own finally block can call
        // removeJob. Otherwise a task that finishes at once could leave a stale entry behind. The
        // observer is also attached before the first snapshot is published.
        val job = Job(appScope.coroutineContext[Job])
        registerJob(taskId = taskId, type = LDTransferTaskType.DownloadFile, job = job)
        val observerId = registerObserver(taskId = taskId, param = param)
        // The launched coroutine is a child of job, so cancelling job through cancelTask or reset
        // cancels it. ATOMIC start means the body begins even if job is cancelled before dispatch,
        // so the Queued snapshot and the finally cleanup still run.
        appScope.launch(job, start = CoroutineStart.ATOMIC) {
            runDownload(taskId = taskId, request = request, epoch = epoch)
        }
        // complete() moves job to completing. It then finishes when its single child coroutine
        // does, instead of staying active under appScope indefinitely.
        job.complete()
        // The handle carries both ids. The observer id is the one callers detach with.
        return SendFileHandle(taskId = taskId, observerId = observerId)
    }

    /**
     * Follows the same submission sequence as startDownload, for a plain file send run by the
     * private runSendFile.
     */
    fun submitSendFile(taskId: String, request: SendFileRequest, param: TransferRetryPolicy): SendFileHandle {
        ensureStarted()
        val epoch = epoch.get()
        val job = Job(appScope.coroutineContext[Job])
        registerJob(taskId = taskId, type = LDTransferTaskType.SendFile, job = job)
        val observerId = registerObserver(taskId = taskId, param = param)
        appScope.launch(job, start = CoroutineStart.ATOMIC) {
            runSendFile(taskId = taskId, request = request, epoch = epoch)
        }
        job.complete()
        return SendFileHandle(taskId = taskId, observerId = observerId)
    }

    /**
     * Follows the same sequence for a media send. Because the epoch is captured first, a reset in
     * between makes all of this task's snapshots stale.
     */
    fun submitSendMedia(taskId: String, request: SendMediaRequest, param: TransferRetryPolicy): SendFileHandle {
        ensureStarted()
        val epoch = epoch.get()
        val job = Job(appScope.coroutineContext[Job])
        registerJob(taskId = taskId, type = LDTransferTaskType.SendMedia, job = job)
        val observerId = registerObserver(taskId = taskId, param = param)
        appScope.launch(job, start = CoroutineStart.ATOMIC) {
            runSendMedia(taskId = taskId, request = request, epoch = epoch)
        }
        job.complete()
        return SendFileHandle(taskId = taskId, observerId = observerId)
    }

    /** The send manager's names for [submitSendFile] and [submitSendMedia]; the handle's `id` is the observer to remove. */
    fun runSendFile(taskId: String, request: SendFileRequest, policy: TransferRetryPolicy): SendFileHandle =
        submitSendFile(taskId = taskId, request = request, param = policy)

    /**
     * These public forms take a TransferRetryPolicy as the third argument, while the private
     * suspend runSendFile and runSendMedia take epoch: Long. The submit functions' named epoch
     * argument selects the private ones.
     */
    fun runSendMedia(taskId: String, request: SendMediaRequest, policy: TransferRetryPolicy): SendFileHandle =
        submitSendMedia(taskId = taskId, request = request, param = policy)

    /**
     * Downloads a message's attachment from [url] and returns the task id ([cancelTask] stops it). The listener hears
     * the download's events; the finished file is entered in the downloaded-file index of [scope] and becomes the
     * message's attachment local uri. The observer goes once the download has ended.
     */
    fun downloadAttachment(
        messageId: String,
        url: String,
        scope: LDFileScope,
        messages: MessageActionManager,
        listener: (TransferEvent) -> Unit,
    ): String {
        // Each call gets a fresh id, so two downloads for the same message never share task state.
        val taskId = UUID.randomUUID().toString()
        // The id is marked pending before the download starts. Once the id is no longer in
        // DownloadRegistry.pending, the observer is removed.
        DownloadRegistry.pending.add(taskId)
        // handler receives every snapshot for this task and carries the listener, the message id
        // with its MessageActionManager, the url and the file scope.
        val handler = LDDownloadStartHandler(url, scope, AttachmentEventListener(listener, TransferParam(messageId, messages)))
        // This stays null until startDownload returns, so snapshots delivered before then cannot
        // remove the observer themselves.
        var observerId: String? = null
        val onSnapshot: (TransferSnapshot) -> Unit = { snapshot ->
            handler(snapshot)
            if (taskId !in DownloadRegistry.pending) observerId?.let { removeObserver(it) }
        }
        // The lambda checks pending after each snapshot has been passed to handler.
        observerId = startDownload(taskId, DownloadRequest(url), TransferRetryPolicy(120L, onSnapshot)).id
        // Covers a download whose end was seen while observerId was still null. The callback could
        // not remove the observer then, so this check after registration does.
        if (taskId !in DownloadRegistry.pending) removeObserver(observerId)
        // Only the task id is returned, and callers stop the download with cancelTask(taskId). The
        // observer id stays internal.
        return taskId
    }

    /** Observes a download task in its public form ([TransferTask]); returns the observer id for [removeObserver]. */
    fun observeDownload(taskId: String, listener: (TransferTask) -> Unit): String =
        registerObserver(taskId, TransferRetryPolicy(120L, TaskObserver(listener)))

    /**
     * Publishes Succeeded, Cancelled or Failed depending on how DownloadUtils.download ends.
     * removeJob in finally runs on every path through the try.
     */
    private suspend fun runDownload(taskId: String, request: DownloadRequest, epoch: Long) {
        // Queued is published before the try, with progress 0.
        publishSnapshot(
            epoch,
            TransferSnapshot(
                taskId = taskId,
                taskType = LDTransferTaskType.DownloadFile,
                state = DownloadQueued,
                progress = 0.0f,
                conversationId = null,
                messageId = null,
                remoteUrl = null
            )
        )
        try {
            // Each progress callback becomes a Running snapshot with the downloaded and total byte
            // counts.
            val result = DownloadUtils.download(taskId, request) { progress: Float, downloaded: Long, total: Long ->
                publishSnapshot(
                    epoch,
                    TransferSnapshot(
                        taskId = taskId,
                        taskType = LDTransferTaskType.DownloadFile,
                        state = DownloadRunning,
                        transferredBytes = downloaded,
                        totalBytes = total,
                        progress = progress
                    )
                )
            }
            // Sizes come from the downloaded file on disk, so total and transferred bytes are
            // equal.
            publishSnapshot(
                epoch,
                TransferSnapshot(
                    taskId = taskId,
                    taskType = LDTransferTaskType.DownloadFile,
                    state = DownloadSucceeded,
                    progress = 1.0f,
                    conversationId = null,
                    messageId = null,
                    localPath = result.file.absolutePath,
                    remoteUrl = null,
                    fileName = result.fileName,
                    totalBytes = result.file.length(),
                    transferredBytes = result.file.length()
                )
            )
        } catch (e: CancellationException) {
            // This branch must come before the Throwable one. Otherwise a cancellation would be
            // reported as Failed and swallowed.
            publishSnapshot(
                epoch,
                TransferSnapshot(
                    taskId = taskId,
                    taskType = LDTransferTaskType.DownloadFile,
                    state = DownloadCancelled,
                    conversationId = null,
                    messageId = null,
                    remoteUrl = null
                )
            )
            // Rethrown so the coroutine ends as cancelled.
            throw e
        } catch (e: Throwable) {
            // Other errors are published and not rethrown, so the coroutine completes normally. A
            // non-SDK error maps to DOWNLOAD_HTTP_FAILED through toFailure.
            publishSnapshot(
                epoch,
                TransferSnapshot(
                    taskId = taskId,
                    taskType = LDTransferTaskType.DownloadFile,
                    state = DownloadFailed,
                    conversationId = null,
                    messageId = null,
                    remoteUrl = null,
                    failure = toFailure(e, LDSdkError.DOWNLOAD_HTTP_FAILED)
                )
            )
        } finally {
            // Drops the task's job entry. After this, cancelTask on the id does nothing.
            removeJob(taskId)
        }
    }

    /**
     * Publishes Queued and Preparing, then prepares the file, checks its size, uploads it with
     * progress and publishes one terminal snapshot.
     */
    private suspend fun runSendFile(taskId: String, request: SendFileRequest, epoch: Long) {
        publishSnapshot(
            epoch,
            TransferSnapshot(
                taskId = taskId,
                taskType = LDTransferTaskType.SendFile,
                state = SendFileQueued,
                conversationId = request.conversationId,
                messageId = request.messageId
            )
        )
        try {
            publishSnapshot(
                epoch,
                TransferSnapshot(
                    taskId = taskId,
                    taskType = LDTransferTaskType.SendFile,
                    state = SendFilePreparing,
                    conversationId = request.conversationId,
                    messageId = request.messageId
                )
            )
            val prepared = LDDefaultMediaPreprocessor.prepareFile(taskId, request)
            // Attachments are capped at 50 MiB.
            val sizeBytes = prepared.file.length()
            // Example: a prepared file of 52428801 bytes throws here. The Throwable branch keeps
            // its MESSAGE_ATTACHMENT_TOO_LARGE failure, because toFailure returns an
            // LDSdkException's own failure.
            if (sizeBytes > 52428800L) {
                throw LDSdkException(
                    LDSdkError.MESSAGE_ATTACHMENT_TOO_LARGE,
                    "send file prepared file sizeBytes=$sizeBytes maxBytes=52428800"
                )
            }
            // Each upload progress value becomes an Uploading snapshot carrying the prepared
            // file's path.
            val result = LDDefaultUploadGateway.upload(
                taskId,
                LDTransferTaskType.SendFile,
                UploadPlan(prepared.file, prepared.fileName, prepared.mimeType, request.keepOriginal)
            ) { progress: Float ->
                publishSnapshot(
                    epoch,
                    TransferSnapshot(
                        taskId = taskId,
                        taskType = LDTransferTaskType.SendFile,
                        state = SendFileUploading,
                        progress = progress,
                        conversationId = request.conversationId,
                        messageId = request.messageId,
                        localPath = prepared.file.absolutePath
                    )
                )
            }
            // Fields the upload result leaves null fall back to the prepared file's name and
            // on-disk length. Plain files are always reported as not compressed.
            publishSnapshot(
                epoch,
                TransferSnapshot(
                    taskId = taskId,
                    taskType = LDTransferTaskType.SendFile,
                    state = SendFileSucceeded,
                    progress = 1.0f,
                    conversationId = request.conversationId,
                    messageId = request.messageId,
                    localPath = prepared.file.absolutePath,
                    remoteUrl = result.remoteUrl,
                    providerType = result.providerType,
                    objectKey = result.objectKey,
                    fileName = result.fileName ?: prepared.fileName,
                    totalBytes = result.sizeBytes ?: prepared.file.length(),
                    transferredBytes = result.sizeBytes ?: prepared.file.length(),
                    compressed = false
                )
            )
        } catch (e: CancellationException) {
            publishSnapshot(
                epoch,
                TransferSnapshot(
                    taskId = taskId,
                    taskType = LDTransferTaskType.SendFile,
                    state = SendFileCancelled,
                    conversationId = request.conversationId,
                    messageId = request.messageId
                )
            )
            throw e
        } catch (e: Throwable) {
            // A non-SDK error falls back to TRANSFER_FAILED.
            publishSnapshot(
                epoch,
                TransferSnapshot(
                    taskId = taskId,
                    taskType = LDTransferTaskType.SendFile,
                    state = SendFileFailed,
                    conversationId = request.conversationId,
                    messageId = request.messageId,
                    failure = toFailure(e, LDSdkError.TRANSFER_FAILED)
                )
            )
        } finally {
            removeJob(taskId)
        }
    }

    /**
     * Works like runSendFile, except that preprocessing reports progress, the size cap applies to
     * the prepared source, and thumbnails and dimensions are carried through.
     */
    private suspend fun runSendMedia(taskId: String, request: SendMediaRequest, epoch: Long) {
        publishSnapshot(
            epoch,
            TransferSnapshot(
                taskId = taskId,
                taskType = LDTransferTaskType.SendMedia,
                state = SendMediaQueued,
                conversationId = request.conversationId,
                messageId = request.messageId
            )
        )
        try {
            publishSnapshot(
                epoch,
                TransferSnapshot(
                    taskId = taskId,
                    taskType = LDTransferTaskType.SendMedia,
                    state = SendMediaPreparing,
                    conversationId = request.conversationId,
                    messageId = request.messageId
                )
            )
            // Preprocessing progress reuses the Preparing state with a progress value rather than
            // a separate state.
            val prepared = LDDefaultMediaPreprocessor.prepareMedia(taskId, request) { progress: Float ->
                publishSnapshot(
                    epoch,
                    TransferSnapshot(
                        taskId = taskId,
                        taskType = LDTransferTaskType.SendMedia,
                        state = SendMediaPreparing,
                        progress = progress,
                        conversationId = request.conversationId,
                        messageId = request.messageId
                    )
                )
            }
            // Attachments are capped at 50 MiB.
            val sizeBytes = prepared.source.file.length()
            // The limit is checked after preparation, so it applies to the prepared source file,
            // whose compressed flag is reported on success.
            if (sizeBytes > 52428800L) {
                throw LDSdkException(
                    LDSdkError.MESSAGE_ATTACHMENT_TOO_LARGE,
                    "send media prepared file sizeBytes=$sizeBytes maxBytes=52428800"
                )
            }
            // Only the first thumbnail's path is reported. With no thumbnails it is null.
            val thumbnailPath = prepared.thumbnails.firstOrNull()?.file?.absolutePath
            // A new coordinator is made for each task, wrapping the same upload gateway object
            // that runSendFile uses directly.
            val coordinator = LDMediaUploadCoordinator(LDDefaultUploadGateway)
            val result = coordinator.upload(taskId, prepared, request.keepOriginal) { progress: Float ->
                publishSnapshot(
                    epoch,
                    TransferSnapshot(
                        taskId = taskId,
                        taskType = LDTransferTaskType.SendMedia,
                        state = SendMediaUploading,
                        progress = progress,
                        conversationId = request.conversationId,
                        messageId = request.messageId,
                        localPath = prepared.source.file.absolutePath,
                        thumbnailPath = thumbnailPath
                    )
                )
            }
            // As in runSendFile, a missing result name or size falls back to the prepared source.
            // Width and height come from preprocessing.
            publishSnapshot(
                epoch,
                TransferSnapshot(
                    taskId = taskId,
                    taskType = LDTransferTaskType.SendMedia,
                    state = SendMediaSucceeded,
                    progress = 1.0f,
                    conversationId = request.conversationId,
                    messageId = request.messageId,
                    localPath = prepared.source.file.absolutePath,
                    thumbnailPath = thumbnailPath,
                    remoteUrl = result.remoteUrl,
                    thumbnailUrl = result.thumbnailUrl,
                    providerType = result.providerType,
                    objectKey = result.objectKey,
                    fileName = result.fileName ?: prepared.source.fileName,
                    width = prepared.width,
                    height = prepared.height,
                    totalBytes = result.sizeBytes ?: prepared.source.file.length(),
                    transferredBytes = result.sizeBytes ?: prepared.source.file.length(),
                    compressed = prepared.source.compressed
                )
            )
        } catch (e: CancellationException) {
            publishSnapshot(
                epoch,
                TransferSnapshot(
                    taskId = taskId,
                    taskType = LDTransferTaskType.SendMedia,
                    state = SendMediaCancelled,
                    conversationId = request.conversationId,
                    messageId = request.messageId
                )
            )
            throw e
        } catch (e: Throwable) {
            publishSnapshot(
                epoch,
                TransferSnapshot(
                    taskId = taskId,
                    taskType = LDTransferTaskType.SendMedia,
                    state = SendMediaFailed,
                    conversationId = request.conversationId,
                    messageId = request.messageId,
                    failure = toFailure(e, LDSdkError.TRANSFER_FAILED)
                )
            )
        } finally {
            removeJob(taskId)
        }
    }

    fun reset() {
        // Incremented first, so every snapshot from the tasks cancelled below, including their
        // Cancelled snapshots, fails the epoch check and is dropped.
        epoch.incrementAndGet()
        // Keys are copied under the lock. Each job is then removed and cancelled one at a time,
        // with cancellation outside the lock as in cancelTask.
        val taskIds = synchronized(lock) { jobMap.keys.toList() }
        taskIds.forEach { taskId ->
            val job = synchronized(lock) {
                taskTypes.remove(taskId)
                jobMap.remove(taskId)
            }
            job?.cancel()
        }
        synchronized(lock) {
            // A final sweep empties both maps of anything registered after the key list was taken.
            jobMap.clear()
            taskTypes.clear()
        }
        // All observers are dropped, so observer ids handed out earlier no longer match anything.
        observerRegistry.observers.clear()
        DownloadRegistry.pending.clear()
        // Cleared under the lock so this cannot interleave with publishSnapshot's read-copy-write
        // of states.
        synchronized(lock) {
            runtimeCenter.terminalAt.clear()
            runtimeCenter.states.value = emptyMap()
        }
    }

    /**
     * Example: an IOException("timeout") with fallback TRANSFER_FAILED becomes an LDFailure with
     * that error's code and the message passed through ContactHelper.normalize. An LDSdkException
     * keeps its own failure unchanged.
     */
    fun toFailure(throwable: Throwable, fallback: LDSdkError): LDFailure {
        val message = throwable.message
        return if (throwable is LDSdkException) {
            throwable.failure
        } else {
            LDFailure(fallback.code, fallback, ContactHelper.normalize(null), ContactHelper.normalize(message))
        }
    }

    /**
     * Works like cancelTask without the cancel. Each task's finally runs it so that a finished
     * task leaves no entry in either map.
     */
    fun removeJob(taskId: String) {
        synchronized(lock) {
            jobMap.remove(taskId)
            taskTypes.remove(taskId)
        }
    }
}
