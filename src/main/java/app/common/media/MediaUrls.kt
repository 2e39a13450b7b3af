package app.common.media

import app.media.MediaUrlResolver
import com.talrorel.core.impl.media.LDMediaUrlScene
import com.talrorel.core.impl.media.LDMediaUrlType
import com.talrorel.core.impl.transfer.LDTransferTaskType
import java.util.Locale

/** The URL of a task's stored object [key] for [scene]: the media domain is chosen by the MIME type (image, video, else file). */
fun buildMediaUrl(key: String?, type: LDTransferTaskType, mimeType: String?, scene: LDMediaUrlScene): String? {
    val mime = mimeType.orEmpty().lowercase(Locale.US)
    val mediaType = when {
        mime.startsWith("image/") || type == LDTransferTaskType.UploadImage -> LDMediaUrlType.IMAGE
        mime.startsWith("video/") || type == LDTransferTaskType.UploadVideo -> LDMediaUrlType.VIDEO
        else -> LDMediaUrlType.FILE
    }
    return MediaUrlResolver.resolve(path = key, mediaType = mediaType, scene = scene)
}
