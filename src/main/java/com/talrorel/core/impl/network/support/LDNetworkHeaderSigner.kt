/*
 * Exposes two strings decoded lazily from Base64 on first access, each falling back to an empty
 * string when decoding throws.
 */
package com.talrorel.core.impl.network.support

import android.util.Base64

internal object LDNetworkHeaderSigner {

    val signKey: String by lazy { decodeBase64("SIGN_KEY_PLACEHOLDER") }

    val timestampKey: String by lazy { decodeBase64("TIMESTAMP_KEY_PLACEHOLDER") }

    private fun decodeBase64(value: String): String =
        runCatching {
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrDefault("")
}
