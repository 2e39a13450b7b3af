/*
 * Drives uploads and downloads end to end against s3rver and the IM server replacement as
 * logged-in user 61001. Files, photos and videos go through the transfer manager, the send manager
 * or the upload gateway, and the stored objects are then fetched back over HTTP to compare bytes
 * and image sizes. Sends report TransferSnapshots through a TransferRetryPolicy callback into
 * blocking queues, with stage 4 marking the terminal snapshot. Downloads report TransferEvents and
 * TransferTasks instead. The SDK's singletons outlive each test, so tearDown always logs out,
 * including after tests that already logged out themselves.
 */
package com.talrorel.core.impl.transfer

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.chat.outgoing.SendMessageEvent
import app.chat.outgoing.SendMessageParam
import app.sdk.im.api.chat.target.MessageTarget
import com.amazonaws.event.ProgressEvent
import com.amazonaws.event.ProgressListenerCallbackExecutor
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import imstub.ImPeer
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import app.bootstrap.BootstrapDelegate
import app.media.MediaDomainConfig
import app.media.MediaUrlResolver
import app.sdk.core.api.transfer.model.TransferTask
import app.sdk.core.common.transfer.event.TransferEvent
import app.sdk.core.impl.transfer.TransferState
import app.sdk.im.core.transfer.MediaTransferRequest
import app.sdk.im.core.transfer.TransferRequest
import app.sdk.im.core.transfer.TransferRetryPolicy
import app.transfer.model.UploadRequest
import app.transfer.upload.TransferSnapshot
import base.android.app.AppContext
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.transfer.model.LDFileScope
import com.talrorel.core.common.transfer.model.LDTransferTaskStatus
import com.talrorel.core.impl.media.LDMediaDomainConfigManager
import com.talrorel.core.impl.media.LDMediaUrlType
import com.talrorel.core.impl.storage.LDManagedFileCategory
import com.talrorel.core.impl.transfer.upload.LDDefaultUploadGateway
import com.talrorel.core.impl.transfer.upload.LDUploadFileType
import com.talrorel.core.impl.transfer.upload.LDUploadService
import imstub.ImTestSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Transfers through the SDK as a logged-in user: tickets from the IM server replacement, objects put into s3rver
 * (started through stubs/s3rver/start.sh when it is not running) and fetched back at the URLs a message carries.
 */
@RunWith(RobolectricTestRunner::class)
class TransferUploadTest {
    /**
     * Relative to the working directory. Files here are reused by name, so later writes of
     * photo.jpg or secret.jpg replace earlier ones.
     */
    private val dir = File("target/transfer-test").apply { mkdirs() }

    @Before
    fun setUp() = runBlocking {
        // Order matters: the object store must be reachable, AppContext must be set up before the
        // SDK client is created, and the token can only be used once initialize has pointed the
        // SDK at the server.
        startS3rver()
        AppContext.setup(ApplicationProvider.getApplicationContext())
        ImTestSdk.initialize()
        val token = ImTestSdk.server.issueToken("61001", "Xu", "")
        assertTrue(BootstrapDelegate.getTransport().loginWithToken(token).isSuccess)
    }

    @After
    fun tearDown() {
        // Runs after every test, even when the test has already logged out. 5_000L is passed
        // through as given.
        runBlocking { BootstrapDelegate.getTransport().logout(5_000L) }
    }

    private fun fetch(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            // Any status other than 200 fails the test here rather than handing back an error
            // body.
            assertEquals(200, it.code)
            it.body!!.bytes()
        }

    /** The URL a message carries (a path under the media domain) resolved the way a receiver does. */
    private fun fetchMessageUrl(path: String?, type: LDMediaUrlType): ByteArray {
        // Message URLs must be relative, so an absolute URL stored by the SDK fails here before
        // resolution.
        assertFalse(path!!.startsWith("http"))
        return fetch(MediaUrlResolver.resolve(path, type)!!)
    }

    private fun <T> LinkedBlockingQueue<T>.await(predicate: (T) -> Boolean): T {
        // Each poll waits up to 20 s for the next item, so the whole wait is unbounded while items
        // keep coming. Items that do not match are consumed and lost to any later await on the
        // same queue.
        while (true) (poll(20, TimeUnit.SECONDS) ?: error("nothing came")).let { if (predicate(it)) return it }
    }

    /** Runs one send as the send manager does and returns its snapshots, the terminal one last. */
    private fun send(start: (TransferRetryPolicy) -> Unit): List<TransferSnapshot> {
        val seen = LinkedBlockingQueue<TransferSnapshot>()
        // The callback only enqueues. Whether start returns before or after the terminal snapshot,
        // await below picks the snapshots up in order.
        start(TransferRetryPolicy(0L, { seen.add(it) }))
        val all = mutableListOf<TransferSnapshot>()
        // The predicate appends every snapshot before testing it, so all ends with the first
        // stage-4 snapshot. Anything queued after it stays unread.
        seen.await { all += it; it.stage == 4 }
        return all
    }

    private fun image(name: String, width: Int, height: Int): File =
        File(dir, name).apply { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", this) }

    private fun sizeOf(jpeg: ByteArray): Pair<Int, Int> = ImageIO.read(jpeg.inputStream()).let { it.width to it.height }

    @Test
    fun ticketFromTheServerPutsTheObjectReadableAtTheMessageUrl() = runBlocking {
        val bytes = Random.nextBytes(70_000)
        val file = File(dir, "plain.txt").apply { writeBytes(bytes) }
        val request = UploadRequest(file, LDUploadFileType.FILE, "text/plain", "notes.txt", "txt")
        // prepareUpload fetches the ticket from the server, and executeUpload then puts the object
        // with it.
        val context = LDDefaultUploadGateway.prepareUpload(request)
        assertEquals("im-media", context.ticket.bucket)
        val progress = mutableListOf<Long>()
        val result = LDDefaultUploadGateway.executeUpload(context, request) { read, total ->
            progress += read
            // Every progress callback must report the whole file, 70_000 bytes, as the total.
            assertEquals(bytes.size.toLong(), total)
        }
        // The object key starts with the ticket's bucket followed by "file/", and the URL keeps
        // the extension given in the request.
        assertTrue(result.objectKey!!.startsWith("im-media/file/") && result.url!!.endsWith(".txt"))
        // The last progress value equals the full size, so the put reported its completion.
        assertEquals(bytes.size.toLong(), progress.last())
        // The gateway returns a full URL, which is reduced to the relative path a message would
        // carry before it is resolved.
        assertArrayEquals(bytes, fetchMessageUrl(MediaUrlResolver.toRelativePath(result.url), LDMediaUrlType.FILE))
    }

    @Test
    fun fileAttachmentIsSentThroughTheTransferManagerUpToTheCap() {
        val bytes = Random.nextBytes(200_000)
        val file = File(dir, "report.pdf").apply { writeBytes(bytes) }
        val sent = send { policy ->
            LDTransferManager.runSendFile("f1", TransferRequest("c1", "m1", Uri.fromFile(file), "application/pdf", "report.pdf", false), policy)
        }
        val done = sent.last()
        assertEquals(TransferState.UPLOAD_SUCCESS, done.state)
        // The first snapshot is the queued state, and at least one later snapshot carries non-zero
        // progress.
        assertEquals(TransferState.WAITING_FOR_UPLOAD, sent.first().state)
        assertTrue(sent.any { it.state == TransferState.REQUESTING_UPLOAD && it.progress > 0f })
        assertEquals("report.pdf" to bytes.size.toLong(), done.fileName to done.size)
        // remoteUrl is already relative here, unlike the gateway result above.
        assertArrayEquals(bytes, fetchMessageUrl(done.remoteUrl, LDMediaUrlType.FILE))

        // The client hands progress to a thread of its own; held there, the put's events come after it has ended and
        // change nothing: the task stays succeeded for a new observer.
        val held = CountDownLatch(1)
        // Blocks the executor's callback thread on held, so every progress event submitted after
        // this waits behind it.
        ProgressListenerCallbackExecutor.progressChanged({ held.await() }, ProgressEvent(0L))
        // Task f4 reaches its terminal snapshot while all its put's progress events are still
        // queued.
        assertEquals(TransferState.UPLOAD_SUCCESS, send { policy ->
            LDTransferManager.runSendFile("f4", TransferRequest("c1", "m6", Uri.fromFile(file), "application/pdf", "report.pdf", false), policy)
        }.last().state)
        held.countDown()
        // Releases the held thread, then submits a no-op and waits on its Future. By the time get
        // returns, every progress event queued earlier has run.
        ProgressListenerCallbackExecutor.progressChanged({}, ProgressEvent(0L))!!.get()
        val replayed = LinkedBlockingQueue<TransferSnapshot>()
        // A newly registered observer is replayed the task's current snapshot, so the first one it
        // receives shows whether the late events changed the state.
        LDTransferManager.registerObserver("f4", TransferRetryPolicy(0L, { replayed.add(it) }))
        assertEquals(TransferState.UPLOAD_SUCCESS, replayed.await { true }.state)

        // A sparse file of 52_428_801 bytes, one byte past 50 MiB (52_428_800), which the send
        // rejects as too large.
        val big = File(dir, "big.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(52_428_801L) } }
        val failed = send { policy ->
            LDTransferManager.runSendFile("f2", TransferRequest("c1", "m2", Uri.fromFile(big), null, "big.bin", false), policy)
        }.last()
        assertEquals(TransferState.UPLOAD_FAILED, failed.state)
        assertEquals(LDSdkError.MESSAGE_ATTACHMENT_TOO_LARGE, failed.failure!!.resolvedSdkError)
        // Removed at once so the large file does not stay in the shared test directory.
        big.delete()

        // Without a session no ticket is handed out (the token preflight of sts/*), so nothing is uploaded.
        runBlocking { BootstrapDelegate.getTransport().logout(5_000L) }
        // Runs after logout. tearDown's second logout still runs after this test.
        val refused = send { policy ->
            LDTransferManager.runSendFile("f3", TransferRequest("c1", "m5", Uri.fromFile(file), "application/pdf", "report.pdf", false), policy)
        }.last()
        assertEquals(TransferState.UPLOAD_FAILED, refused.state)
        assertEquals(LDSdkError.TRANSFER_FAILED, refused.failure!!.resolvedSdkError)
        // The detail text names the ticket fetch as the step that failed.
        assertTrue(refused.failure!!.detail!!.startsWith("fetch upload ticket failed"))
    }

    /**
     * A 1920x1080 video recorded rotated (90) with a 320x180 first frame: the platform retriever (Robolectric's) answers
     * for the copy the SDK makes of it.
     */
    private fun video(): File {
        // The bytes are random. Every dimension and frame the SDK sees comes from the shadow
        // registrations below.
        val clip = File(dir, "clip.mp4").apply { writeBytes(Random.nextBytes(50_000)) }
        val app = AppContext.get()
        // The shadow entries must be registered before the send, under the URI and path where the
        // SDK will place its copy, because the copy does not exist yet.
        val copy = File(app.cacheDir, "ld_files/${LDManagedFileCategory.UploadOriginal.folder}/clip.mp4")
        val source = DataSource.toDataSource(app, Uri.fromFile(copy))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        // The frame is keyed by absolute path and registered at time 0.
        ShadowMediaMetadataRetriever.addFrame(copy.absolutePath, 0L, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888))
        return clip
    }

    @Test
    fun imageAndVideoAreSentWithDimensionsAndDerivedAssets() {
        // A 1200x800 photo taken upright (EXIF: rotate 90): sent as 800x1200 with a thumbnail of long edge 512.
        val photo = image("photo.jpg", 1200, 800)
        // saveAttributes writes the orientation into the file before it is sent.
        ExifInterface(photo.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val shot = send { policy ->
            LDTransferManager.runSendMedia("i1", MediaTransferRequest("c1", "m3", Uri.fromFile(photo), "image/jpeg", "photo.jpg", false), policy)
        }.last()
        assertEquals(TransferState.UPLOAD_SUCCESS, shot.state)
        // The rotation swaps the sides: 1200x800 becomes 800x1200, and the uploaded image itself
        // has those sides.
        assertEquals(800 to 1200, shot.width to shot.height)
        assertEquals(800 to 1200, sizeOf(fetchMessageUrl(shot.remoteUrl, LDMediaUrlType.IMAGE)))
        // The long edge is scaled to 512, and the short edge follows: 800 × 512 / 1200 = 341.33,
        // which lands on 341.
        assertEquals(341 to 512, sizeOf(fetchMessageUrl(shot.thumbUrl, LDMediaUrlType.IMAGE)))

        val clip = video()
        val video = send { policy ->
            LDTransferManager.runSendMedia("v1", MediaTransferRequest("c1", "m4", Uri.fromFile(clip), "video/mp4", "clip.mp4", false), policy)
        }.last()
        assertEquals(TransferState.UPLOAD_SUCCESS, video.state)
        // Rotation 90 swaps 1920x1080 into 1080x1920.
        assertEquals(1080 to 1920, video.width to video.height)
        // The video goes up byte for byte.
        assertArrayEquals(clip.readBytes(), fetchMessageUrl(video.remoteUrl, LDMediaUrlType.VIDEO))
        assertNotEquals(video.remoteUrl, video.thumbUrl)
        // The cover keeps the frame's own 320x180, neither rotated nor scaled.
        assertEquals(320 to 180, sizeOf(fetchMessageUrl(video.thumbUrl, LDMediaUrlType.IMAGE)))
    }

    @Test
    fun videoMessageIsSentThroughTheSendManagerWithItsCover() {
        // Without this, a send through the send manager finds no network.
        ImTestSdk.reportInternet()
        // use closes the peer's socket when the block ends, whether it passes or fails.
        ImPeer(ImTestSdk.server.wsUrl(), ImTestSdk.server.issueToken("61002", "Yu", "")).login().use { peer ->
            val events = LinkedBlockingQueue<SendMessageEvent>()
            BootstrapDelegate.config.sendMessage(SendMessageParam.Video(MessageTarget.Chat("61002"), Uri.fromFile(video()).toString())) { events.add(it) }
            // Stops at the first terminal event. A Failed event fails the cast, and with it the
            // test.
            val acked = events.await { it is SendMessageEvent.Acked || it is SendMessageEvent.Failed } as SendMessageEvent.Acked
            val wire = peer.await { it.hasChatMessage() }.chatMessage
            assertEquals(Chat.ChatMessageType.VIDEO_VALUE, wire.messageType)
            // What reached the peer matches the ack: the same URLs and the rotated 1080x1920 size.
            assertEquals(listOf(acked.remoteUrl, acked.thumbUrl, 1080, 1920), listOf(wire.media.url, wire.media.thumbnailUrl, wire.media.width, wire.media.height))
            assertEquals(320 to 180, sizeOf(fetchMessageUrl(wire.media.thumbnailUrl, LDMediaUrlType.IMAGE)))
        }
    }

    @Test
    fun fileSendCancelledDuringThePutEndsCancelledAndSendsNothing() {
        ImTestSdk.reportInternet()
        ImPeer(ImTestSdk.server.wsUrl(), ImTestSdk.server.issueToken("61004", "Wu", "")).login().use { peer ->
            val big = File(dir, "big.pdf").apply { RandomAccessFile(this, "rw").use { it.setLength(40L shl 20) } }
            val seen = LinkedBlockingQueue<TransferSnapshot>()
            // Registered before the send, under the task id this test expects the file send with
            // clientMessageId "big" to use.
            LDTransferManager.registerObserver("file-big", TransferRetryPolicy(0L, { seen.add(it) }))
            BootstrapDelegate.config.sendMessage(SendMessageParam.File(MessageTarget.Chat("61004"), Uri.fromFile(big).toString(), clientMessageId = "big")) {
                // Every Progress event cancels again. Only the first one matters.
                if (it is SendMessageEvent.Progress) LDTransferManager.cancelTask(it.taskId)
            }
            assertEquals(TransferState.UPLOAD_CANCELED, seen.await { it.stage == 4 }.state)
            big.delete()
            // Nothing went out: the first message the peer gets is the next one.
            BootstrapDelegate.config.sendMessage(SendMessageParam.Text(MessageTarget.Chat("61004"), "after")) {}
            // peer.await takes the first chat frame received. Had the file gone out, its frame
            // would come first and its content would not be "after".
            assertEquals("after", peer.await { it.hasChatMessage() }.chatMessage.content)
        }
    }

    /** An HTTP server that announces 1 MiB and trickles it (1 KiB every 20 ms), so a download stays running. */
    private fun trickleServer(): ServerSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server ->
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    runCatching {
                        socket.use {
                            val reader = it.getInputStream().bufferedReader()
                            // Reads the request headers up to the blank line.
                            while (reader.readLine()?.isNotEmpty() == true) Unit
                            val out = it.getOutputStream()
                            out.write("HTTP/1.1 200 OK\r\nContent-Length: 1048576\r\n\r\n".toByteArray())
                            // 1024 writes of 1 KiB make the announced 1048576 bytes over about 20
                            // s. Errors from a client that hangs up are swallowed by runCatching.
                            repeat(1024) { out.write(ByteArray(1024)); out.flush(); Thread.sleep(20) }
                        }
                    }
                }
            }
        }
    }

    private fun download(url: String, events: LinkedBlockingQueue<TransferEvent>): String =
        LDTransferManager.downloadAttachment("m-${url.hashCode()}", url, LDFileScope.Cache, BootstrapDelegate.config) { events.add(it) }

    private fun downloadedFiles(): List<File> =
        File(AppContext.get().filesDir, "ld_files/${LDManagedFileCategory.Downloaded.folder}").walk().filter { it.isFile }.toList()

    @Test
    fun transfersAreObservedCancelledAndResetOnLogout(): Unit = runBlocking {
        trickleServer().use { server ->
            val url = "http://127.0.0.1:${server.localPort}/slow.bin"
            val events = LinkedBlockingQueue<TransferEvent>()
            val taskId = download(url, events)
            val tasks = LinkedBlockingQueue<TransferTask>()
            LDTransferManager.observeDownload(taskId) { tasks.add(it) }
            // Progress above zero and the DOWNLOADING state both have to arrive before the cancel,
            // so it hits a running transfer.
            events.await { it is TransferEvent.Progress && it.transferred > 0L }
            tasks.await { it.status == LDTransferTaskStatus.DOWNLOADING }
            LDTransferManager.cancelTask(taskId)
            events.await { it is TransferEvent.Cancelled }
            tasks.await { it.status == LDTransferTaskStatus.CANCELLED }

            // Logging out resets every transfer: the running one stops without a word, its partial file goes.
            val later = LinkedBlockingQueue<TransferEvent>()
            val second = download(url, later)
            later.await { it is TransferEvent.Progress && it.transferred > 0L }
            // Called directly, since the test body already runs inside runBlocking.
            BootstrapDelegate.getTransport().logout(5_000L)
            val end = System.currentTimeMillis() + 5_000L
            // Polls for up to 5 s, failing if a partial file is still there.
            while (downloadedFiles().isNotEmpty()) check(System.currentTimeMillis() < end) { "partial download left" }
            assertTrue(later.none { it is TransferEvent.Cancelled || it is TransferEvent.Finished })
            tasks.clear()
            LDTransferManager.observeDownload(second) { tasks.add(it) }
            Thread.sleep(200)
            // Observing the second task after logout yields nothing within 200 ms.
            assertTrue(tasks.isEmpty())
        }
    }

    @Test
    fun downloadCancelledBeforeItRunsEndsCancelled() {
        // Every worker of the default dispatcher is held, so the download is cancelled before its coroutine runs.
        val workers = maxOf(2, Runtime.getRuntime().availableProcessors())
        val busy = CountDownLatch(workers)
        val held = CountDownLatch(1)
        repeat(workers) { CoroutineScope(Dispatchers.Default).launch { busy.countDown(); held.await() } }
        // Each coroutine counts down and then blocks, so busy reaches zero only when every worker
        // is taken.
        busy.await()
        val events = LinkedBlockingQueue<TransferEvent>()
        // The task is cancelled before anything tries port 9.
        LDTransferManager.cancelTask(download("http://127.0.0.1:9/never.bin", events))
        held.countDown()
        events.await { it is TransferEvent.Cancelled }
    }

    @Test
    fun attachmentDownloadDecryptsEncryptedFilesAndLeavesPlainOnesAlone() = runBlocking {
        // 100_003 bytes, a length that is not a round block size.
        val bytes = Random.nextBytes(100_003)
        // A plain file may end in the encrypted format's trailer (00 01); without its header it stays as it is.
        val plain = Random.nextBytes(30_000).apply { this[0] = 0; this[size - 2] = 0; this[size - 1] = 1 }
        // The same file name is uploaded twice with new content: first encrypted, then plain.
        val uploaded = listOf(bytes to true, plain to false).map { (content, encrypted) ->
            val file = File(dir, "secret.jpg").apply { writeBytes(content) }
            LDUploadService().upload(UploadRequest(file, LDUploadFileType.IMAGE, "image/jpeg", "secret.jpg", encrypted = encrypted)) { _, _ -> }
                .getOrThrow().fullUrl
        }
        // No temporary encrypted file is left behind in the test directory.
        assertFalse(dir.listFiles()!!.any { it.name.startsWith("ld_upload_encrypted_") })
        // Fetched without decryption, the encrypted object is 100_013 bytes, ten more than its
        // content.
        assertEquals(bytes.size + 10, fetch(uploaded[0]).size)
        listOf(bytes, plain).zip(uploaded).forEach { (content, url) ->
            val events = LinkedBlockingQueue<TransferEvent>()
            download(url, events)
            // Waits for the first event other than Started or Progress. Anything but Completed
            // fails the cast.
            val done = events.await { it !is TransferEvent.Started && it !is TransferEvent.Progress } as TransferEvent.Completed
            assertTrue(done.path.endsWith(".jpg"))
            // The encrypted upload comes back decrypted, and the plain one comes back unchanged
            // despite its 00 01 ending.
            assertArrayEquals(content, File(done.path).readBytes())
        }
        val events = LinkedBlockingQueue<TransferEvent>()
        download(uploaded[0] + ".missing", events)
        // The suffix names an object that does not exist, so the download must end in Failed.
        val missing = events.await { it !is TransferEvent.Started && it !is TransferEvent.Progress } as TransferEvent.Failed
        assertEquals(LDSdkError.DOWNLOAD_HTTP_FAILED, missing.failure!!.resolvedSdkError)
    }

    @Test
    fun mediaDomainIsFetchedStoredAndResolvesPaths() = runBlocking {
        assert(LDMediaDomainConfigManager.refreshFromRemote())
        // The host and port, then the bucket segment, then the object key, which itself starts
        // with "im-media".
        val url = "http://127.0.0.1:" + (System.getenv("IM_S3_PORT") ?: "4568") + "/im-media/im-media/image/a.jpg"
        val relative = MediaUrlResolver.toRelativePath(url)
        // Dropping the host and the bucket leaves the key.
        assertEquals("im-media/image/a.jpg", relative)
        assertEquals(url, MediaUrlResolver.resolve(relative, LDMediaUrlType.IMAGE))
        LDMediaDomainConfigManager.configRef.set(MediaDomainConfig())
        // With an empty config, resolve hands the path back unchanged.
        assertEquals(relative, MediaUrlResolver.resolve(relative, LDMediaUrlType.VIDEO))
        LDMediaDomainConfigManager.restoreFromLocal()
        // Restoring from local storage brings the domain back, so refreshFromRemote had stored it.
        assertEquals(url, MediaUrlResolver.resolve(relative, LDMediaUrlType.FILE))
    }

    companion object {
        fun startS3rver() {
            // The port comes from IM_S3_PORT, defaulting to 4568.
            val port = System.getenv("IM_S3_PORT")?.toInt() ?: 4568
            // Any successful TCP connect is taken to mean s3rver is already running.
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            val p = ProcessBuilder("bash", "stubs/s3rver/start.sh", "--background").inheritIO().start()
            // The script must exit with 0.
            check(p.waitFor() == 0) { "s3rver did not start" }
        }
    }
}
