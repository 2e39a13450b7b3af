/*
 * Extracts an early frame from a video file and saves it as a JPEG in the managed cache, returning
 * that file, or null when no frame can be read. All the work runs on Dispatchers.IO.
 */
package com.talrorel.core.impl.transfer.upload

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import storage.prefs.FileStorage
import base.android.app.AppContext
import com.talrorel.core.impl.storage.LDManagedFileCategory
import com.talrorel.core.impl.storage.LDManagedFileScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

object LDVideoCoverGenerator {

    suspend fun generate(
        fileNameHint: String?,
        sourceFile: File,
    ): File? = withContext(Dispatchers.IO) {
        // Any exception from the retriever, such as an unreadable or unsupported file, is
        // swallowed and produces null. The retriever is released in every case.
        val bitmap = runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(sourceFile.absolutePath)
                // The nearest sync frame at time zero is tried first, then the default frame
                // lookup. If both return null, no cover is produced.
                retriever.getFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                ) ?: retriever.getFrameAtTime(0L)
            } finally {
                retriever.release()
            }
        }.getOrNull() ?: return@withContext null

        val context = AppContext.getApp()
        // A hint of "clip.mp4" becomes "clip_cover", while a null hint is passed through
        // unchanged.
        val outputFile = FileStorage.resolveFile(
            context = context,
            category = LDManagedFileCategory.UploadCompressed,
            scope = LDManagedFileScope.Cache,
            fileNameHint = fileNameHint?.substringBeforeLast('.')?.let { "${it}_cover" },
            sourceExtension = "jpg",
            subDirectory = "derived"
        )

        // The JPEG is written at quality 82, and the bitmap is recycled only after the stream is
        // closed.
        FileOutputStream(outputFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
        }
        bitmap.recycle()
        outputFile
    }
}
