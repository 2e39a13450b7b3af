package com.talrorel.core.impl.media

import android.app.Application
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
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

/** The avatar helper prepares a picked image for upload: a managed copy, turned upright. */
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
    }
}
