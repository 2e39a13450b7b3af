package com.talrorel.core.impl.media

/** Where a media URL is shown: the full media, or a preview (thumbnail, always on the image domain). */
enum class LDMediaUrlScene {
    Main,
    Preview,
}
