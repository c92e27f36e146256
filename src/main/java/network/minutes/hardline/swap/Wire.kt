package network.minutes.hardline.swap

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/** Byte-level helpers: unsigned LEB128 varints, a CRC-16 and a decimal
 *  digit encoding of byte arrays. */
object Wire {

    fun varint(v: BigInteger): ByteArray {
        require(v.signum() >= 0) { "negative varint" }
        val out = ByteArrayOutputStream()
        var x = v
        // The do-while writes at least one byte, so zero encodes as 0x00. Example: 300 gives 0xAC
        // 0x02, low seven bits first.
        do {
            var b = x.and(BigInteger.valueOf(0x7F)).toInt()
            x = x.shiftRight(7)
            if (x.signum() != 0) b = b or 0x80
            out.write(b)
        } while (x.signum() != 0)
        return out.toByteArray()
    }

    /** Decode one varint at `start`; returns (value, next-position).
     *  Varints needing a shift past 63 bits are rejected. */
    fun readVarint(b: ByteArray, start: Int): Pair<BigInteger, Int> {
        var shift = 0; var p = start; var out = BigInteger.ZERO
        while (true) {
            // Truncated input fails here, when the last byte still carries the continuation bit.
            require(p < b.size) { "varint runs past the blob" }
            val byte = b[p++].toInt()
            out = out.or(BigInteger.valueOf((byte and 0x7F).toLong()).shiftLeft(shift))
            if (byte and 0x80 == 0) return out to p
            shift += 7
            // At most ten bytes are read (shifts 0 to 63), and an eleventh is rejected.
            require(shift <= 63) { "varint too long" }
        }
    }

    /** CRC-16 with poly 0x1021: init 0xFFFF, each char's code XORed in
     *  shifted left by 8, 8 shift steps per char, kept to 16 bits. */
    fun crc16(s: String): Int {
        var crc = 0xFFFF
        for (i in s.indices) {
            crc = crc xor (s[i].code shl 8)
            repeat(8) {
                crc = crc shl 1
                // Bit 16 set means a 1 was shifted out of the top, so the polynomial is XORed in.
                if (crc and 0x10000 != 0) crc = crc xor 0x1021
                crc = crc and 0xFFFF
            }
        }
        return crc
    }

    /** Three-digit byte count followed by the bytes read as an unsigned
     *  big-endian number in decimal; an empty array encodes as 0. */
    fun bytesToDigits(b: ByteArray): String =
        String.format("%03d", b.size) + BigInteger(1, if (b.isEmpty()) byteArrayOf(0) else b)
}
