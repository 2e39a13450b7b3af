/*
 * Recognises files wrapped in an 8-byte big-endian header and a 2-byte trailer and produces plain
 * output files from them. transformFile first calls probeFile, which reads only the header and
 * trailer. A file judged not encrypted is copied unchanged. Otherwise a key is cut from header
 * bits, and createCipher builds the AES/CTR decryptor for the bytes in between. Every outcome,
 * including validation errors, is returned as a Result rather than thrown.
 */
package app.transfer.crypto

import com.talrorel.core.common.transfer.crypto.LDTransferCryptoStatus
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object FileCrypto {
    // Trailer bytes that mark an encrypted file.
    val magic = byteArrayOf(0, 1)

    // Key and IV are the two halves of the SHA-256 digest of the big-endian key bytes.
    fun createCipher(mode: Int, key: Long): Cipher {
        // Derivation is deterministic: the same key always yields the same AES key and IV.
        val digest = MessageDigest.getInstance("SHA-256")
        val keyMaterial = digest.digest(
            byteArrayOf(
                (key ushr 56 and 0xFF).toByte(),
                (key ushr 48 and 0xFF).toByte(),
                (key ushr 40 and 0xFF).toByte(),
                (key ushr 32 and 0xFF).toByte(),
                (key ushr 24 and 0xFF).toByte(),
                (key ushr 16 and 0xFF).toByte(),
                (key ushr 8 and 0xFF).toByte(),
                (key and 0xFF).toByte(),
            )
        )
        val secretKey = SecretKeySpec(keyMaterial.copyOfRange(0, 16), "AES")
        val iv = IvParameterSpec(keyMaterial.copyOfRange(16, 32))
        // CTR with NoPadding keeps output length equal to input length, so the decrypted size
        // equals the payload size.
        return Cipher.getInstance("AES/CTR/NoPadding").apply {
            init(mode, secretKey, iv)
        }
    }

    fun transformFile(input: File, output: File): Result<CryptoStatusResult> = runCatching {
        // require failures become Result.failure through the outer runCatching and never delete
        // the output.
        require(input.isFile) { "input must be a readable file" }
        require(input.absolutePath != output.absolutePath) { "input and output must be different files" }
        output.parentFile?.mkdirs()

        // probeFile can throw on a short read; that failure also leaves any existing output
        // untouched.
        val probe = probeFile(input)
        // Only failures while writing the output remove it; validation and probe failures leave it alone.
        runCatching {
            // Files under 10 bytes or without the markers land here and are copied with status
            // PLAIN and a null key.
            if (!probe.encrypted) {
                input.copyTo(output, overwrite = true)
                return@runCatching CryptoStatusResult(
                    status = LDTransferCryptoStatus.PLAIN,
                    input = input,
                    output = output,
                    key = null,
                    originalSize = input.length(),
                    outputSize = output.length(),
                )
            }

            // Takes header bits 10 through 51 (42 bits), e.g. header 0x4000000000000404 gives key
            // 1.
            val key = (probe.header ushr 10) and 0x3FFFFFFFFFFL
            val cipher = createCipher(Cipher.DECRYPT_MODE, key)
            FileInputStream(input).use { inputStream ->
                check(inputStream.skip(8) == 8L) { "encrypted file header is missing" }
                FileOutputStream(output, false).use { outputStream ->
                    // Payload lies between the 8-byte header and the 2-byte trailer.
                    var remaining = input.length() - 8 - 2
                    val buffer = ByteArray(64 * 1024)
                    // Reads are capped by remaining, so the trailer never reaches the cipher; a
                    // 100-byte file feeds exactly 90 bytes.
                    while (remaining > 0) {
                        val read = inputStream.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (read == -1) break
                        // update may return null or an empty array, and only non-empty chunks are
                        // written.
                        cipher.update(buffer, 0, read)?.takeIf { it.isNotEmpty() }?.let(outputStream::write)
                        remaining -= read
                    }
                    cipher.doFinal().takeIf { it.isNotEmpty() }?.let(outputStream::write)
                    outputStream.flush()
                }
            }

            // originalSize counts header and trailer, so a fully read 100-byte input reports
            // outputSize 90.
            CryptoStatusResult(
                status = LDTransferCryptoStatus.DECRYPTED,
                input = input,
                output = output,
                key = key,
                originalSize = input.length(),
                outputSize = output.length(),
            )
        }.onFailure {
            // Removes the partial output, then getOrThrow rethrows so the outer runCatching
            // returns the same failure.
            output.delete()
        }.getOrThrow()
    }

    fun probeFile(file: File): CryptoProbe {
        // Missing files, directories and files under 10 bytes give header 0 and not encrypted,
        // without opening anything.
        if (!file.isFile || file.length() < 8 + 2) {
            return CryptoProbe(header = 0, encrypted = false)
        }
        FileInputStream(file).use { inputStream ->
            val headerBytes = ByteArray(8)
            var headerOffset = 0
            while (headerOffset < headerBytes.size) {
                val read = inputStream.read(headerBytes, headerOffset, headerBytes.size - headerOffset)
                if (read == -1) break
                headerOffset += read
            }
            check(headerOffset == headerBytes.size) { "unexpected end of file" }
            // Big-endian fold: the first byte ends up most significant, e.g. bytes ending 04 04
            // give 0x404.
            val header = headerBytes.fold(0L) { acc, value -> (acc shl 8) or (value.toLong() and 0xFF) }
            // The stream sits at offset 8, so skipping length minus 10 lands on the last two
            // bytes; 100 bytes means skipping 90.
            val trailerSkip = maxOf(0L, file.length() - 8 - 2)
            // A short skip reports not encrypted but keeps the header already read.
            if (inputStream.skip(trailerSkip) < trailerSkip) {
                return CryptoProbe(header = header, encrypted = false)
            }
            val trailer = ByteArray(2)
            var trailerOffset = 0
            while (trailerOffset < trailer.size) {
                val read = inputStream.read(trailer, trailerOffset, trailer.size - trailerOffset)
                if (read == -1) break
                trailerOffset += read
            }
            check(trailerOffset == trailer.size) { "unexpected end of file" }
            // Encrypted files carry marker bits in the header and the magic trailer.
            val encrypted = (header ushr 2) and 0xFF == 1L &&
                ((header ushr 62) and 1) == 1L &&
                trailer.contentEquals(magic)
            // All three tests must hold: header bits 2–9 equal 1, bit 62 is set, and the trailer
            // equals magic.
            return CryptoProbe(header = header, encrypted = encrypted)
        }
    }

    data class CryptoProbe(
        val header: Long,
        val encrypted: Boolean,
    ) {
        val isEncrypted: Boolean get() = encrypted
    }
}
