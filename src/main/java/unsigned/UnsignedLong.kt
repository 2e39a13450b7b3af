/*
 * Stores an unsigned 64-bit value in a Long's bits, and compares and prints it as unsigned.
 */
package unsigned

/**
 * 无符号 64 位整数 (0 .. 2^64 - 1).
 */
@JvmInline
value class UnsignedLong internal constructor(internal val value: Long): Comparable<UnsignedLong> {
    /**
     * Flipping the sign bit maps 0 to Long.MIN_VALUE and -1 to Long.MAX_VALUE, so signed order
     * matches unsigned order.
     */
    override fun compareTo(other: UnsignedLong): Int =
        (value xor Long.MIN_VALUE).compareTo(other.value xor Long.MIN_VALUE)

    override fun toString(): String {
        if (value >= 0) return value.toString()

        // Unsigned division by 10 via a logical right shift
        val quotient = (value ushr 1) / 10 shl 1
        val rem = value - quotient * 10
        // The halved estimate can fall one short, leaving rem in 0..19; for -1, quotient
        // 1844674407370955160 and rem 15 print 18446744073709551615.
        return if (rem >= 10)
            "${quotient + 1}${rem - 10}"
        else "$quotient$rem"
    }
}
