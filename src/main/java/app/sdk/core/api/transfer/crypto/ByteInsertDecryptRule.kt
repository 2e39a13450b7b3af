package app.sdk.core.api.transfer.crypto

/**
 * A byte-insert decrypt rule: strip [prefixLenToStrip] leading bytes, expect [markerHeader], and put [insertBytes] back.
 */
class ByteInsertDecryptRule(
    val prefixLenToStrip: Int,
    val markerHeader: ByteArray,
    val insertBytes: ByteArray,
)
