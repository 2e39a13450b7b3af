package com.talrorel.core.impl.transfer.upload

import app.sdk.core.impl.upload.PreparedFile
import com.talrorel.core.impl.transfer.LDMediaDerivedAsset
import com.talrorel.core.impl.transfer.LDMediaDerivedAssetKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The files uploaded beside a media primary: an image's thumbnail (long edge at most 512 px) or a video's
 * cover frame. Anything else, or a primary that cannot be decoded, gives none.
 */
internal suspend fun buildDerivedAssets(primary: PreparedFile): List<LDMediaDerivedAsset> {
    val mime = primary.mimeType.lowercase(Locale.ROOT)
    val asset = when {
        mime.startsWith("image/") -> withContext(Dispatchers.IO) {
            runCatching { LDImageThumbGeneratorBlock(primary.file, primary.mimeType, primary.fileName).run() }.getOrNull()
        }?.let { thumb ->
            val type = if (thumb.extension.equals("png", ignoreCase = true)) "image/png" else "image/jpeg"
            LDMediaDerivedAsset(LDMediaDerivedAssetKind.ImageThumb, thumb, type, thumb.name)
        }
        mime.startsWith("video/") -> runCatching { LDVideoCoverGenerator.generate(primary.fileName, primary.file) }.getOrNull()
            ?.let { cover -> LDMediaDerivedAsset(LDMediaDerivedAssetKind.VideoCover, cover, "image/jpeg", cover.name) }
        else -> null
    }
    return listOfNotNull(asset)
}
