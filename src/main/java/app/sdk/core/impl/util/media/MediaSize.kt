package app.sdk.core.impl.util.media

/** Display size of an image or video in pixels, rotation already applied. */
data class MediaSize(val width: Int, val height: Int)
