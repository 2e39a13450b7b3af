package app.chat.codec

/** The chat message's media-info JSON `{type, height}` (custom messages). */
data class MediaInfo(val type: String? = null, val height: Int? = null)
