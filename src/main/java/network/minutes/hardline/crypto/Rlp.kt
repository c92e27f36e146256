/*
 * Produces RLP bytes for byte strings, non-negative integers and lists of already-encoded items,
 * with every long form sharing the big-endian length header built by lenPrefix.
 */
package network.minutes.hardline.crypto

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/** Minimal RLP encoder. */
object Rlp {
    /**
     * Length bytes are minimal big-endian, so 300 becomes 0x01 0x2C and the first byte is offset
     * plus 2, giving 0xB9 for a long string.
     */
    private fun lenPrefix(offset: Int, len: Int): ByteArray {
        val lb = ArrayList<Byte>()
        var n = len
        while (n > 0) { lb.add(0, (n and 0xFF).toByte()); n = n shr 8 }
        return byteArrayOf((offset + lb.size).toByte()) + lb.toByteArray()
    }
    /** Encode an arbitrary byte string. */
    fun encBytes(b: ByteArray): ByteArray =
        if (b.size == 1 && (b[0].toInt() and 0xFF) < 0x80) b
        else if (b.size <= 55) byteArrayOf((0x80 + b.size).toByte()) + b
        else lenPrefix(0xB7, b.size) + b
    /** Encode a non-negative BigInteger (zero -> empty string). */
    fun encInt(v: BigInteger): ByteArray {
        if (v.signum() == 0) return byteArrayOf(0x80.toByte())
        // toByteArray may prepend a zero sign byte: 128 yields 0x00 0x80, trimmed to 0x80, which
        // then encodes as 0x81 0x80.
        val mag = v.toByteArray()
        val trimmed = if (mag[0] == 0.toByte()) mag.copyOfRange(1, mag.size) else mag
        return encBytes(trimmed)
    }
    /** Encode a list whose items are already-encoded RLP byte arrays. */
    fun encList(items: List<ByteArray>): ByteArray {
        val payload = ByteArrayOutputStream().apply { for (it in items) write(it) }.toByteArray()
        val header = if (payload.size <= 55) byteArrayOf((0xC0 + payload.size).toByte())
                     else lenPrefix(0xF7, payload.size)
        return header + payload
    }
}
