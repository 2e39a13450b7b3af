package com.talrorel.core.common.transfer.crypto

import app.sdk.core.api.transfer.crypto.ByteInsertDecryptRule

import kotlin.LazyThreadSafetyMode

/**
 * Parses the byte-insert decrypt rule from an encoded config string.
 *
 * Expected source format is Base64("v1|prefixLen|markerB64|insertB64").
 * If the config is missing or invalid, no rule is provided.
 */
internal object LDByteInsertDecryptRuleProvider {
    // Parsed lazily and cached.
    val currentRule: ByteInsertDecryptRule? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val encoded = "".trim()
        if (encoded.isBlank()) return@lazy null
        // Malformed Base64 or any other exception during parsing ends up as a null rule instead of
        // propagating.
        runCatching {
            val source = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)
                .toString(Charsets.UTF_8)
            val parts = source.split("|")
            // Exactly four fields are required, so a marker or insert value containing an extra
            // "|" rejects the whole config.
            if (parts.size != 4 || parts[0] != "v1") return@lazy null
            val prefixLen = parts[1].toIntOrNull() ?: return@lazy null
            val marker = android.util.Base64.decode(parts[2], android.util.Base64.DEFAULT)
            val insert = android.util.Base64.decode(parts[3], android.util.Base64.DEFAULT)
            // A prefix length of zero is accepted; negative lengths and empty marker or insert
            // bytes are not.
            if (prefixLen < 0 || marker.isEmpty() || insert.isEmpty()) return@lazy null
            ByteInsertDecryptRule(
                prefixLenToStrip = prefixLen,
                markerHeader = marker,
                insertBytes = insert
            )
        }.getOrNull()
    }

}
