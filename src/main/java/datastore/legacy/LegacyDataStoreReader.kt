/*
 * Reads selected string preferences for a user from a per-user file under the app's files
 * directory by walking the protobuf wire format by hand. readStringKeys checks its inputs, loads
 * the whole file and passes the bytes to parseStringKeys. That method walks the top-level entries,
 * then each entry's key and value fields, then the string field inside the value. Every failure,
 * from a missing file to a thrown exception, ends in an empty or partial map rather than an error.
 */
package datastore.legacy

import app.log.Logger
import base.android.app.AppContext
import java.io.File

internal object LegacyDataStoreReader {

    /**
     * Gives null only when building the path throws.
     */
    private fun legacyFile(userId: String): File? = runCatching {
        File(AppContext.get().filesDir, "datastore/account_prefs_${userId}.preferences_pb")
    }.getOrNull()

    fun readStringKeys(userId: String, keys: Set<String>): Map<String, String> {
        if (userId.isBlank() || keys.isEmpty()) return emptyMap()
        return runCatching {
            val f = legacyFile(userId) ?: return emptyMap()
            // A missing or empty file yields an empty map without reading any bytes.
            if (!runCatching { f.exists() && f.length() > 0L }.getOrDefault(false)) return emptyMap()

            val bytes = runCatching { f.readBytes() }.getOrNull() ?: return emptyMap()
            parseStringKeys(bytes, keys)
        }.getOrElse { t ->
            Logger.error("LegacyDataStoreReader", "readStringKeys threw", t)
            emptyMap()
        }
    }

    private fun parseStringKeys(bs: ByteArray, keys: Set<String>): Map<String, String> {
        val out = HashMap<String, String>(keys.size.coerceAtLeast(2))

        // Decodes a base-128 varint: each byte adds its low 7 bits at the next 7-bit shift, and a
        // byte with the high bit clear ends the value. The bytes 0xAC 0x02 give 0x2C + (2 shl 7) =
        // 300 plus the position after them. Running out of bytes, or reaching a 64-bit shift,
        // gives null.
        fun readVarint(bs: ByteArray, start: Int): Pair<Long, Int>? {
            var r = 0L
            var shift = 0
            var p = start
            while (p < bs.size && shift < 64) {
                val b = bs[p].toLong() and 0xFF
                p++
                r = r or ((b and 0x7F) shl shift)
                if ((b and 0x80L) == 0L) return r to p
                shift += 7
            }
            return null
        }

        // Returns the offset just past a field of the given wire type: a varint, a length-prefixed
        // field, 4 bytes or 8 bytes. Group wire types and any overrun give null, which stops the
        // caller's loop.
        fun skipField(bs: ByteArray, offset: Int, wireType: Int): Int? {
            return when (wireType) {
                0 -> readVarint(bs, offset)?.second
                2 -> {
                    val (len, p2) = readVarint(bs, offset) ?: return null
                    val end = p2 + len.toInt()
                    // The end < p2 check catches a length that turns negative after toInt.
                    if (end > bs.size || end < p2) null else end
                }
                5 -> (offset + 4).takeIf { it <= bs.size }
                1 -> (offset + 8).takeIf { it <= bs.size }
                else -> null
            }
        }

        var pos = 0
        while (pos < bs.size) {
            val (tag, p1) = readVarint(bs, pos) ?: break
            // The low 3 bits of a tag are the wire type and the remaining bits are the field
            // number, so tag 0x0A gives field 1, wire 2.
            val fieldNo = (tag ushr 3).toInt()
            val wire = (tag and 0x7).toInt()

            // preferences map entry = field 1, length-delimited (wire 2)
            if (fieldNo != 1 || wire != 2) {
                pos = skipField(bs, p1, wire) ?: break
                continue
            }

            val (mapLen, p2) = readVarint(bs, p1) ?: break
            val mapStart = p2
            val mapEnd = p2 + mapLen.toInt()
            // A length that runs past the buffer ends the whole parse, and the keys already found
            // are kept.
            if (mapEnd > bs.size || mapEnd < mapStart) break

            // These are reset for each entry. If a key field appears twice inside one entry, the
            // later one overwrites the earlier.
            var key: String? = null
            var value: String? = null

            var mp = mapStart
            while (mp < mapEnd) {
                val (etag, ep1) = readVarint(bs, mp) ?: break
                val efield = (etag ushr 3).toInt()
                val ewire = (etag and 0x7).toInt()

                when {
                    efield == 1 && ewire == 2 -> {
                        val (slen, sp) = readVarint(bs, ep1) ?: break
                        val se = sp + slen.toInt()
                        // The check is against the entry end rather than the buffer end, so a key
                        // string cannot spill into the next entry.
                        if (se > mapEnd) break
                        key = runCatching { String(bs, sp, slen.toInt(), Charsets.UTF_8) }.getOrNull()
                        mp = se
                    }
                    efield == 2 && ewire == 2 -> {
                        val (voLen, vp) = readVarint(bs, ep1) ?: break
                        val voEnd = vp + voLen.toInt()
                        if (voEnd > mapEnd) break

                        var strVal: String? = null
                        var vpos = vp
                        // Scans the value message only for its first string field and stops there.
                        // A value of any other type leaves strVal null, so the entry is dropped.
                        while (vpos < voEnd) {
                            val (vtag, vp1) = readVarint(bs, vpos) ?: break
                            val vfield = (vtag ushr 3).toInt()
                            val vwire = (vtag and 0x7).toInt()
                            // string value = field 5, length-delimited
                            if (vfield == 5 && vwire == 2) {
                                val (strLen, sp2) = readVarint(bs, vp1) ?: break
                                val se2 = sp2 + strLen.toInt()
                                if (se2 > voEnd) break
                                strVal = runCatching {
                                    String(bs, sp2, strLen.toInt(), Charsets.UTF_8)
                                }.getOrNull()
                                break
                            }
                            vpos = skipField(bs, vp1, vwire) ?: break
                        }

                        value = strVal
                        // Jumps to the end of the value whether or not the inner scan stopped
                        // early.
                        mp = voEnd
                    }
                    else -> {
                        mp = skipField(bs, ep1, ewire) ?: break
                    }
                }
            }

            // an entry cut short by malformed data is skipped
            if (mp >= mapEnd && key != null && value != null && keys.contains(key)) {
                // If the same key appears in several entries, the last one wins.
                out[key] = value
            }

            // Moving to mapEnd rather than mp keeps the outer walk aligned even when the inner
            // scan stopped partway.
            pos = mapEnd
        }

        return out
    }
}
