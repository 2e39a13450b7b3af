package app.net.remote.model

/** `sts/upload/config` data: the media domain that uploaded objects are served from. */
data class UploadConfig(val domain: String? = null)
