package com.talrorel.core.impl.transfer

import java.io.File

/** What a file derived from a media primary is: an image's thumbnail or a video's cover frame. */
enum class LDMediaDerivedAssetKind { ImageThumb, VideoCover }

/** A file derived from a media primary, uploaded beside it. */
data class LDMediaDerivedAsset(
    val kind: LDMediaDerivedAssetKind,
    val file: File,
    val contentType: String,
    val fileName: String,
)
