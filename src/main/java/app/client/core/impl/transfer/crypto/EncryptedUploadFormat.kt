package app.client.core.impl.transfer.crypto

import app.transfer.crypto.FileCrypto
import java.util.concurrent.atomic.AtomicLong

/**
 * The encrypted upload format's shared parts (header timestamp source, trailer); FileCrypto reads the same
 * format back.
 */
object EncryptedUploadFormat {
    /** The last 42-bit millisecond timestamp used as a key, so that each file gets a new one. */
    val lastTimestamp = AtomicLong(0L)

    val TRAILER: ByteArray get() = FileCrypto.magic.copyOf()

    fun longToBytes(value: Long): ByteArray = ByteArray(8) { (value ushr (56 - 8 * it)).toByte() }
}
