package com.talrorel.core.impl.media

import android.app.Application
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import app.media.MediaInput
import base.android.app.AppContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The avatar helper prepares a picked image for upload: a managed copy, turned upright; a sent image likewise. */
@RunWith(RobolectricTestRunner::class)
class LDMediaProcessorTest {
    @Test
    fun avatarIsCopiedUprightForUpload() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppContext.setup(app)
        val picked = File(app.cacheDir, "picked.jpg").apply { ImageIO.write(BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        ExifInterface(picked.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val prepared = LDMediaProcessor.prepareAvatarUpload(app, Uri.fromFile(picked), "me.jpg")
        assertNotEquals(picked.absolutePath, prepared.absolutePath)
        assertEquals("jpg", prepared.extension)
        assertEquals(80 to 120, ImageIO.read(prepared).let { it.width to it.height })
        // A rotated image that is not PNG is sent re-encoded as JPEG, under that type.
        val heic = picked.copyTo(File(app.cacheDir, "picked.heic"))
        val sent = LDMediaProcessor.processForUpload(app, MediaInput(Uri.fromFile(heic), "p.heic", "image/heic"))
        assertEquals("jpg" to "image/jpeg", sent.file.extension to sent.mimeType)
    }
}
