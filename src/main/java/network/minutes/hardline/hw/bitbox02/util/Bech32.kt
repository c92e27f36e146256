/*
 * Implements the Bech32 and Bech32m checksummed encodings and the 8-to-5-bit regrouping used for
 * segwit addresses. Encode and decode both run polymod over the expanded prefix followed by the
 * 5-bit data; a residue of 1 marks Bech32 and the other constant marks Bech32m.
 */
package network.minutes.hardline.hw.bitbox02.util

import java.util.Locale

/** Bech32 (and bech32m) codec. */
object Bech32 {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GEN = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    private fun hrpExpand(hrp: String): IntArray {
        // Each character contributes its high bits, then comes a 0 separator, then each
        // character's low five bits; for example, "bc" expands to 3, 3, 0, 2, 3.
        val a = hrp.map { it.code ushr 5 } + listOf(0)
        val b = hrp.map { it.code and 31 }
        return (a + b).toIntArray()
    }

    private fun polymod(values: IntArray): Int {
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if (((top ushr i) and 1) == 1) chk = chk xor GEN[i]
        }
        return chk
    }

    /** Regroup 5/8-bit values. */
    fun convertBits(data: IntArray, from: Int, to: Int, pad: Boolean): IntArray {
        var acc = 0; var bits = 0
        val out = ArrayList<Int>()
        val maxv = (1 shl to) - 1
        for (v in data) {
            require(v ushr from == 0) { "bad value" }
            acc = (acc shl from) or v
            bits += from
            while (bits >= to) { bits -= to; out.add((acc ushr bits) and maxv) }
        }
        if (pad) {
            if (bits > 0) out.add((acc shl (to - bits)) and maxv)
        } else {
            require(bits < from && ((acc shl (to - bits)) and maxv) == 0) { "bad padding" }
        }
        return out.toIntArray()
    }

    /** Decode a bech32 string -> (hrp, 5-bit data without checksum, isBech32m). */
    fun decodeRaw(s: String): Triple<String, IntArray, Boolean> {
        require(s == s.lowercase(Locale.ROOT) || s == s.uppercase(Locale.ROOT)) { "mixed case" }
        val lower = s.lowercase(Locale.ROOT)
        val pos = lower.lastIndexOf('1')
        // lastIndexOf allows a '1' inside the prefix; pos > 0 requires a non-empty prefix, and pos
        // + 7 requires at least six checksum characters.
        require(pos > 0 && pos + 7 <= lower.length) { "bad bech32" }
        val hrp = lower.substring(0, pos)
        val data = IntArray(lower.length - pos - 1) { CHARSET.indexOf(lower[pos + 1 + it]).also { i -> require(i >= 0) { "bad bech32 char" } } }
        val poly = polymod(hrpExpand(hrp) + data)
        val isM = poly == 0x2bc830a3
        require(poly == 1 || isM) { "bad bech32 checksum" }
        return Triple(hrp, data.copyOf(data.size - 6), isM)
    }

    fun encodeRaw(hrp: String, data: IntArray, bech32m: Boolean = false): String {
        // Six zero groups reserve room for the checksum, and the xor makes a later decode's
        // polymod come out as 1 or the Bech32m value.
        val polymod = polymod(hrpExpand(hrp) + data + IntArray(6)) xor if (bech32m) 0x2bc830a3 else 1
        val sb = StringBuilder(hrp).append('1')
        for (v in data) sb.append(CHARSET[v])
        for (i in 0 until 6) sb.append(CHARSET[(polymod ushr (5 * (5 - i))) and 31])
        return sb.toString()
    }

    /** Encode a segwit address from a raw witness program. */
    fun segwitAddress(hrp: String, program: ByteArray): String {
        // Prepends witness version 0 and always uses the plain Bech32 checksum.
        val data = intArrayOf(0) + convertBits(program.map { it.toInt() and 0xff }.toIntArray(), 8, 5, true)
        return encodeRaw(hrp, data, bech32m = false)
    }
}
