/*
 * Turns an image file into a smaller thumbnail file in three steps. It first reads only the
 * bounds, then decodes with a power-of-two sample size so the long edge is near 1024 px, and
 * finally scales so the long edge is at most 512 px. The result is written as PNG or JPEG into a
 * managed cache file. It returns null when the bounds or the decode fail, and it recycles the
 * bitmaps once they are no longer needed.
 */
package com.talrorel.core.impl.transfer.upload

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import base.android.app.AppContext
import com.talrorel.core.impl.storage.LDManagedFileCategory
import com.talrorel.core.impl.storage.LDManagedFileScope
import storage.prefs.FileStorage
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 图片缩略图生成器。
 *
 * 把原图按长边限制缩放并输出为缩略图文件。
 */
internal class LDImageThumbGeneratorBlock(
    private val sourceFile: File,
    private val mimeType: String?,
    private val fileNameHint: String?,
) {

    /**
     * 生成缩略图；无法解码原图时返回 null。
     */
    fun run(): File? {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // A bounds-only decode allocates no pixels, and a width or height that is not positive
        // means the file could not be read as an image.
        BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val sample = run {
            var value = 1
            var width = bounds.outWidth
            var height = bounds.outHeight
            // The size is halved until the long edge is at most 1024; for example, 4000x3000 goes
            // to 2000x1500 and then 1000x750, which gives a sample of 4.
            while (maxOf(width, height) > MAX_DECODE_EDGE_PX) {
                value *= 2
                width /= 2
                height /= 2
            }
            value.coerceAtLeast(1)
        }
        val decoded = BitmapFactory.decodeFile(sourceFile.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        })
            // 再按目标尺寸精确缩放一次。
            ?: return null
        // Continuing the example, a 1000x750 bitmap gets a ratio of 0.512 and a target of 512x384,
        // and each side is kept at least 1 px.
        val longEdge = maxOf(decoded.width, decoded.height)
        val scaled = if (longEdge <= MAX_LONG_EDGE_PX) {
            decoded
        } else {
            val ratio = MAX_LONG_EDGE_PX.toFloat() / longEdge
            val targetWidth = (decoded.width * ratio).roundToInt().coerceAtLeast(1)
            val targetHeight = (decoded.height * ratio).roundToInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true)
        }
        // The identity check keeps the decoded bitmap alive when it is the same bitmap that is
        // about to be written.
        if (scaled !== decoded) {
            decoded.recycle()
        }
        // Only a MIME type containing "png" keeps PNG, while a null or any other type becomes JPEG
        // at quality 82; the base name drops the hint's last extension, so "photo.jpg" gives
        // "photo_thumb".
        val safeMimeType = mimeType.orEmpty().lowercase(Locale.US)
        val preferPng = safeMimeType.contains("png")
        val format = if (preferPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        // 在缓存目录的 derived 子目录下创建缩略图文件。
        val output = FileStorage.createManagedFile(
            app = AppContext.getApp(),
            category = LDManagedFileCategory.UploadCompressed,
            scope = LDManagedFileScope.Cache,
            baseName = fileNameHint?.substringBeforeLast('.')?.let { "${it}_thumb" },
            extension = if (preferPng) "png" else "jpg",
            subdir = "derived",
        )
        output.outputStream().use { stream ->
            scaled.compress(format, 82, stream)
        }
        scaled.recycle()
        return output
    }

    private companion object {
        const val MAX_DECODE_EDGE_PX = 1024
        const val MAX_LONG_EDGE_PX = 512
    }
}
