package network.minutes.hardline.crypto

import java.util.Locale

/**
 * Bitcoin Cash cashaddr encoding and decoding.
 *
 * Version byte: `(type << 3) | sizeCode`; the hash is 20 bytes at sizeCode 0.
 * Payload converts 8→5 (padded).
 */
object CashAddr {

    /**
     * scriptOf accepts only this prefix.
     */
    const val MAINNET = "bitcoincash"

    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    /**
     * The 40-bit generators give an 8-group checksum.
     */
    private val GEN = longArrayOf(
        0x98f2bc8e61L, 0x79b76d99e2L, 0xf33e5fb3c4L, 0xae2eabe2a8L, 0x1e4f43e470L,
    )

    /** cashaddr hash sizes, indexed by the size code (low 3 bits of the version byte). */
    private val SIZES = intArrayOf(20, 24, 28, 32, 40, 48, 56, 64)

    class Decoded(
        val prefix: String,
        /** 0 = P2KH, 1 = P2SH; bit 0 set means a script hash. */
        val type: Int,
        val hash: ByteArray,
    ) {
        // Only bit 0 of type decides key hash versus script hash.
        val isKeyHash: Boolean get() = type and 1 == 0
    }

    /** Decode `bitcoincash:qq…` (or bare `qq…` with [defaultPrefix]); null when
     * the string is not valid cashaddr. */
    fun decode(text: String, defaultPrefix: String = MAINNET): Decoded? = try {
        val s = text.trim()
        // The shortest body is 42 characters: a 20-byte hash plus the version byte is 168 bits,
        // which makes 34 groups, plus an 8-character checksum.
        require(s.length in 42..<121)
        // Mixed case is rejected. Otherwise either all-lower or all-upper input is accepted.
        require(s == s.lowercase(Locale.ROOT) || s == s.uppercase(Locale.ROOT))
        val lower = s.lowercase(Locale.ROOT)
        val sep = lower.lastIndexOf(':')
        val prefix = if (sep >= 0) lower.substring(0, sep) else defaultPrefix
        val body = if (sep >= 0) lower.substring(sep + 1) else lower
        require(prefix.isNotEmpty() && prefix.all { it in 'a'..'z' })
        require(body.length >= 42)
        val values = IntArray(body.length)
        for (i in body.indices) {
            val v = CHARSET.indexOf(body[i])
            require(v >= 0)
            values[i] = v
        }
        // The checksum covers the prefix. A bare body therefore verifies only if it was encoded
        // with defaultPrefix.
        var check = polymod(prefixData(prefix) + values)
        require(check == 0L) { "checksum" }
        // Strip the 8-char checksum, convert 5→8, first byte = vb.
        val payload5 = values.copyOfRange(0, values.size - 8)
        // pad = false requires fewer than 5 leftover bits, all of them zero.
        val payload = convertBits(payload5, 5, 8, false)
        val vb = payload[0]
        // The high bit of the version byte must be clear.
        require(vb and 0x80 == 0)
        val hash = ByteArray(payload.size - 1) { payload[it + 1].toByte() }
        require(hash.size == SIZES[vb and 7])
        val type = vb ushr 3
        require(type in 0..3)
        Decoded(prefix, type, hash)
    } catch (e: Exception) {
        null
    }

    /** Encode a hash as `prefix:q…` (or without the prefix when [withPrefix] is false). */
    fun encode(prefix: String, type: Int, hash: ByteArray, withPrefix: Boolean = true): String {
        val sizeCode = SIZES.indexOf(hash.size)
        require(sizeCode >= 0 && type in 0..3) { "cashaddr hash size or type" }
        val vb = (type shl 3) or sizeCode
        val payload8 = intArrayOf(vb) + hash.map { it.toInt() and 0xff }.toIntArray()
        val payload5 = convertBits(payload8, 8, 5, true)
        // Eight zero groups stand in for the checksum while it is computed.
        val csum = polymod(prefixData(prefix) + payload5 + IntArray(8))
        val sb = StringBuilder()
        for (v in payload5) sb.append(CHARSET[v])
        for (i in 0 until 8) {
            // Emits the 40-bit checksum most significant group first.
            sb.append(CHARSET[((csum ushr (5 * (7 - i))) and 31L).toInt()])
        }
        return if (withPrefix) "$prefix:$sb" else sb.toString()
    }

    /**
     * The BCH `scriptPubKey` for a cashaddr (P2KH → legacy P2PKH script,
     * P2SH → `a9 14 <h> 87`), or null for other hash sizes or a wrong prefix.
     */
    fun scriptOf(text: String): ByteArray? {
        val d = decode(text) ?: return null
        if (d.prefix != MAINNET) return null
        return when {
            d.isKeyHash && d.hash.size == 20 ->
                byteArrayOf(0x76, 0xa9.toByte(), 0x14) + d.hash +
                    byteArrayOf(0x88.toByte(), 0xac.toByte())
            !d.isKeyHash && d.hash.size == 20 ->
                byteArrayOf(0xa9.toByte(), 0x14) + d.hash + byteArrayOf(0x87.toByte())
            !d.isKeyHash && d.hash.size == 32 ->
                // P2SH32 with a 32-byte hash: `aa 20 <h> 87`.
                byteArrayOf(0xaa.toByte(), 0x20) + d.hash + byteArrayOf(0x87.toByte())
            else -> null // other hash sizes
        }
    }

    /**
     * Each prefix character contributes its low 5 bits, followed by a 0 for the separator.
     */
    private fun prefixData(prefix: String): IntArray =
        IntArray(prefix.length + 1) { i ->
            if (i < prefix.length) prefix[i].code and 31 else 0
        }

    private fun polymod(values: IntArray): Long {
        var c = 1L
        for (v in values) {
            val c0 = c ushr 35
            c = ((c and 0x07ffffffffL) shl 5) xor v.toLong()
            for (i in 0 until 5) if ((c0 ushr i) and 1L != 0L) c = c xor GEN[i]
        }
        // The xor with 1 makes a valid string yield 0 in decode.
        return c xor 1L
    }

    private fun convertBits(data: IntArray, from: Int, to: Int, pad: Boolean): IntArray {
        var acc = 0
        var bits = 0
        val out = ArrayList<Int>()
        val maxv = (1 shl to) - 1
        for (v in data) {
            require(v >= 0 && v < (1 shl from)) { "cashaddr data" }
            acc = (acc shl from) or v
            bits += from
            while (bits >= to) {
                bits -= to
                out += (acc ushr bits) and maxv
            }
            // Keeps only the unread bits so acc cannot grow past Int.
            acc = acc and ((1 shl bits) - 1)
        }
        if (pad) {
            if (bits > 0) out += (acc shl (to - bits)) and maxv
        } else {
            require(bits < from && (acc shl (to - bits)) and maxv == 0) {
                "cashaddr padding"
            }
        }
        return out.toIntArray()
    }
}
