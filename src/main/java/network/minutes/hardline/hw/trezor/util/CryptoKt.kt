@file:JvmName("CryptoKt")

package network.minutes.hardline.hw.trezor.util

import java.math.BigInteger

/**
 * The shortest unsigned big-endian byte string for this non-negative [BigInteger]; empty for zero.
 */
fun BigInteger.toMinimalBytes(): ByteArray {
    require(signum() >= 0)
    if (signum() == 0) return ByteArray(0)
    val b = toByteArray()
    // Removes the sign byte toByteArray adds when the top bit is set. For example, 128 gives
    // [0x00, 0x80] and returns [0x80].
    return if (b[0].toInt() == 0) b.copyOfRange(1, b.size) else b
}
