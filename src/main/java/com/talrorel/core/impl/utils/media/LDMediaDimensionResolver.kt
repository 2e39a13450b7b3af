package com.talrorel.core.impl.utils.media

/** How the size of a media file is probed. */
object LDMediaDimensionResolver {
    /** IMAGE: bitmap bounds and EXIF; VIDEO: the retriever's metadata; UNKNOWN: no size. */
    enum class MediaKind { IMAGE, VIDEO, UNKNOWN }
}
