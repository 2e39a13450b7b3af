package app.sdk.core.impl.transfer

/** One file to download: its full URL. */
data class DownloadRequest(val resourcePath: String)
