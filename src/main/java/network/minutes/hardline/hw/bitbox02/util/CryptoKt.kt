@file:JvmName("CryptoKt")

package network.minutes.hardline.hw.bitbox02.util

import java.math.BigInteger

/** Unsigned big-endian bytes without a leading zero byte; empty for zero. */
fun BigInteger.toMinimalBytes(): ByteArray {
    require(signum() >= 0)
    if (signum() == 0) return ByteArray(0)
    val b = toByteArray()
    // toByteArray prefixes 0x00 when the top bit is set, e.g. 255 gives [0x00, 0xFF], trimmed to
    // [0xFF].
    return if (b[0] == 0.toByte()) b.copyOfRange(1, b.size) else b
}
