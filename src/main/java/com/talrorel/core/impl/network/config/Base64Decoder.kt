package com.talrorel.core.impl.network.config

/** Turns one stored Base64 value into its text. */
fun interface Base64Decoder {
    fun decode(value: String): String
}
