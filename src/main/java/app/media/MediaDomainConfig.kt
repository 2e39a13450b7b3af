package app.media

/**
 * The media domains that relative media paths are resolved against, one slot per media kind (the remote
 * config fills all three with its one domain): primary = images, backup = videos, fallback = files.
 */
data class MediaDomainConfig(
    val primaryDomain: String = "",
    val backupDomain: String = "",
    val fallbackDomain: String = "",
) {
    val imageDomain: String get() = primaryDomain
    val videoDomain: String get() = backupDomain
    val fileDomain: String get() = fallbackDomain
}
