package com.talrorel.core.impl.media

/** Which media domain a relative path joins. */
enum class LDMediaUrlType {
    IMAGE,
    VIDEO,
    FILE,
    DOCUMENT,
}
