package com.talrorel.core.impl.transfer

import androidx.test.core.app.ApplicationProvider
import app.media.MediaDomainConfig
import app.media.MediaUrlResolver
import app.sdk.core.impl.transfer.DownloadRequest
import app.transfer.download.DownloadUtils
import app.transfer.model.UploadRequest
import app.transfer.upload.UploadTask
import base.android.app.AppContext
import com.talrorel.core.impl.media.LDMediaDomainConfigManager
import com.talrorel.core.impl.media.LDMediaUrlType
import com.talrorel.core.impl.network.config.NetworkConfig
import com.talrorel.core.impl.transfer.download.DownloadOperation
import com.talrorel.core.impl.network.session.AppInfo
import com.talrorel.core.impl.transfer.upload.LDDefaultUploadGateway
import com.talrorel.core.impl.transfer.upload.LDUploadFileType
import com.talrorel.core.impl.transfer.upload.LDUploadService
import imstub.ImServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.Socket
import kotlin.random.Random

/**
 * Uploads through the SDK: a ticket from the IM server replacement, the object put into s3rver (started through
 * stubs/s3rver/start.sh when it is not running), fetched back and compared.
 */
@RunWith(RobolectricTestRunner::class)
class TransferUploadTest {
    private lateinit var server: ImServer
    private val dir = File("target/transfer-test").apply { mkdirs() }

    @Before
    fun setUp() {
        startS3rver()
        AppContext.setup(ApplicationProvider.getApplicationContext())
        server = ImServer.start()
        AppInfo.normalizedConfig.set(NetworkConfig(baseUrl = server.baseUrl()))
        AppInfo.setToken(server.issueToken("10001", "Ann", ""))
    }

    @After
    fun tearDown() {
        server.close()
        AppInfo.setToken(null)
        AppInfo.normalizedConfig.set(null)
    }

    private fun fetch(url: String, into: File): File {
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals(200, it.code)
            into.writeBytes(it.body!!.bytes())
        }
        return into
    }

    @Test
    fun plainUploadThroughTheGatewayIsStoredAsIs() = runBlocking {
        val bytes = Random.nextBytes(70_000)
        val file = File(dir, "plain.txt").apply { writeBytes(bytes) }
        val progress = mutableListOf<Long>()
        val result = LDDefaultUploadGateway.upload(
            "t1", LDTransferTaskType.SendFile, UploadTask(file, "text/plain", "notes.txt"),
        ) { read, total -> progress += read; assertEquals(bytes.size.toLong(), total) }
        assert(result.url!!.endsWith(".txt") && result.objectKey!!.startsWith("im-media/file/"))
        assertEquals(bytes.size.toLong(), progress.last())
        assertArrayEquals(bytes, fetch(result.url!!, File(dir, "plain.back")).readBytes())
    }

    @Test
    fun encryptedUploadIsDecryptedInPlaceOnDownload() = runBlocking {
        val bytes = Random.nextBytes(100_003)
        val file = File(dir, "secret.jpg").apply { writeBytes(bytes) }
        val result = LDUploadService().upload(
            UploadRequest(file, LDUploadFileType.IMAGE, "image/jpeg", "secret.jpg", encrypted = true),
        ) { _, _ -> }.getOrThrow()
        assertFalse(dir.listFiles()!!.any { it.name.startsWith("ld_upload_encrypted_") })
        assertEquals(bytes.size + 10L, fetch(result.fullUrl, File(dir, "secret.back")).length())
        var seen = 0L
        val downloaded = DownloadOperation("d1", DownloadRequest(result.fullUrl)) { done, _ -> seen = done }.run()
        assertEquals(bytes.size + 10L, seen)
        assert(downloaded.file.name.endsWith(".jpg"))
        assertArrayEquals(bytes, downloaded.file.readBytes())
        // a plain file is never altered
        DownloadUtils.decryptFile(downloaded.file)
        assertArrayEquals(bytes, downloaded.file.readBytes())
    }

    @Test
    fun mediaDomainIsFetchedStoredAndResolvesPaths() = runBlocking {
        assert(LDMediaDomainConfigManager.refreshFromRemote())
        val url = "http://127.0.0.1:" + (System.getenv("IM_S3_PORT") ?: "4568") + "/im-media/im-media/image/a.jpg"
        val relative = MediaUrlResolver.toRelativePath(url)
        assertEquals("im-media/image/a.jpg", relative)
        assertEquals(url, MediaUrlResolver.resolve(relative, LDMediaUrlType.IMAGE))
        LDMediaDomainConfigManager.configRef.set(MediaDomainConfig())
        assertEquals(relative, MediaUrlResolver.resolve(relative, LDMediaUrlType.VIDEO))
        LDMediaDomainConfigManager.restoreFromLocal()
        assertEquals(url, MediaUrlResolver.resolve(relative, LDMediaUrlType.FILE))
    }

    companion object {
        fun startS3rver() {
            val port = System.getenv("IM_S3_PORT")?.toInt() ?: 4568
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            val p = ProcessBuilder("bash", "stubs/s3rver/start.sh", "--background").inheritIO().start()
            check(p.waitFor() == 0) { "s3rver did not start" }
        }
    }
}
