package com.talrorel.core.impl.transfer

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import app.media.MediaUrlResolver
import app.sdk.im.core.transfer.MediaTransferRequest
import base.android.app.AppContext
import com.talrorel.core.impl.media.LDMediaDomainConfigManager
import com.talrorel.core.impl.media.LDMediaUrlType
import com.talrorel.core.impl.network.config.NetworkConfig
import com.talrorel.core.impl.network.session.AppInfo
import com.talrorel.core.impl.transfer.upload.LDDefaultMediaPreprocessor
import com.talrorel.core.impl.transfer.upload.LDDefaultUploadGateway
import com.talrorel.core.impl.transfer.upload.LDMediaUploadCoordinator
import imstub.ImServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** An image send's upload: EXIF rotation and size, a thumbnail beside it, both objects in s3rver. */
@RunWith(RobolectricTestRunner::class)
class MediaUploadTest {
    private lateinit var server: ImServer
    private val dir = File("target/transfer-test").apply { mkdirs() }

    @Before
    fun setUp() {
        TransferUploadTest.startS3rver()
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

    private fun fetch(relative: String?): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(MediaUrlResolver.resolve(relative, LDMediaUrlType.IMAGE)!!).build()).execute()
            .use { assertEquals(200, it.code); it.body!!.bytes() }

    @Test
    fun rotatedImageUploadsWithItsThumbnail() = runBlocking {
        val file = File(dir, "rot.jpg")
        ImageIO.write(BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", file)
        ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val plan = LDDefaultMediaPreprocessor.prepareMedia(
            "m1", MediaTransferRequest("c1", "m1", Uri.fromFile(file), "image/jpeg", "rot.jpg", original = false),
        ) { }
        assertEquals(1200 to 1600, plan.width to plan.height)
        val thumb = plan.thumbnails.single()
        assert(thumb.kind == LDMediaDerivedAssetKind.ImageThumb && thumb.file.length() > 0)
        assert(LDMediaDomainConfigManager.refreshFromRemote())
        val progress = mutableListOf<Float>()
        val record = LDMediaUploadCoordinator(LDDefaultUploadGateway).upload("m1", plan, false) { progress += it }
        assertEquals(1f, progress.last())
        assertNotEquals(record.remoteUrl, record.thumbnailUrl)
        assertArrayEquals(plan.source.file.readBytes(), fetch(record.remoteUrl))
        assertArrayEquals(thumb.file.readBytes(), fetch(record.thumbnailUrl))
    }
}
