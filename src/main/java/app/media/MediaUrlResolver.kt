/*
 * Converts stored media paths to full URLs and back, using the image, video and file domains of
 * the current domain config. resolve passes through strings that already have a scheme, turns
 * device-storage paths into file URIs, and otherwise prefixes the domain chosen for the scene and
 * type. toRelativePath strips whichever configured domain the URL starts with.
 */
package app.media

import com.talrorel.core.impl.media.LDMediaDomainConfigManager
import com.talrorel.core.impl.media.LDMediaUrlScene
import com.talrorel.core.impl.media.LDMediaUrlType
import java.io.File

/**
 * 负责把 path / 相对地址按当前域名配置解析为可用 URL。
 */
object MediaUrlResolver {
    fun resolve(
        path: String?,
        mediaType: LDMediaUrlType,
        scene: LDMediaUrlScene = LDMediaUrlScene.Main,
        config: MediaDomainConfig = LDMediaDomainConfigManager.configRef.get(),
    ): String? {
        val t = path?.trim().orEmpty()
        if (t.isBlank()) return null

        // 已是完整 http(s) 或本地资源：原样返回
        if (t.startsWith("http://", ignoreCase = true) || t.startsWith("https://", ignoreCase = true)) return t
        if (t.startsWith("data:", ignoreCase = true) || t.startsWith("blob:", ignoreCase = true)) return t
        if (t.startsWith("file:", ignoreCase = true) || t.startsWith("content://", ignoreCase = true)) return t

        // 明显是绝对路径：转换为 file URI
        if (
            t.startsWith("/data/") ||
            t.startsWith("/storage/") ||
            t.startsWith("/sdcard/") ||
            t.startsWith("/mnt/") ||
            t.startsWith("/private/") ||
            t.startsWith("/var/")
        ) {
            // For example, /data/x.jpg becomes file:/data/x.jpg.
            return File(t).toURI().toString()
        }

        // Preview always uses the image domain whatever the type; Main picks by type, and FILE and
        // DOCUMENT share the file domain.
        val domain = when (scene) {
            LDMediaUrlScene.Preview -> config.imageDomain
            LDMediaUrlScene.Main -> when (mediaType) {
                LDMediaUrlType.IMAGE -> config.imageDomain
                LDMediaUrlType.VIDEO -> config.videoDomain
                LDMediaUrlType.FILE,
                LDMediaUrlType.DOCUMENT -> config.fileDomain
            }
        }.trim()

        // With no domain configured, the trimmed relative path is returned as is rather than null.
        if (domain.isBlank()) return t

        val base = domain.trimEnd('/')
        val rel = t.trim().trimStart('/')
        return "$base/$rel"
    }

    /**
     * 从完整 URL 中剥离当前域名，得到相对 path。
     * 若不匹配任何配置域名，退回原值。
     */
    fun toRelativePath(
        path: String?,
        config: MediaDomainConfig = LDMediaDomainConfigManager.configRef.get(),
    ): String? {
        val t = path?.trim().orEmpty()
        if (t.isBlank()) return null
        val domains = listOf(
            config.imageDomain,
            config.videoDomain,
            config.fileDomain,
        )
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()
        val matchedDomain = domains.firstOrNull { domain ->
            t.equals(domain, ignoreCase = true) || t.startsWith("$domain/", ignoreCase = true)
        } ?: return t
        val stripped = if (t.startsWith(matchedDomain, ignoreCase = true)) {
            t.substring(matchedDomain.length)
        } else {
            t
        }
        return stripped.trimStart('/').takeIf { it.isNotBlank() }
    }
}
