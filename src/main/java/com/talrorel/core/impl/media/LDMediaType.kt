package com.talrorel.core.impl.media

/** The kinds LDMediaProcessor tells apart by MIME type. */
enum class LDMediaType { Image, Video, Other }
