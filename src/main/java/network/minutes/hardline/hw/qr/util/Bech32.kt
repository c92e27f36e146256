/*
 * Encodes and decodes strings made of a human-readable prefix, the separator '1', and 5-bit values
 * written with the CH alphabet, where the last six values are a checksum. The checksum is polymod
 * over the expanded prefix followed by the data. decodeRaw accepts a residue of 1 or 0x2bc830a3
 * and returns true as its third value for the latter, which is the constant encodeRaw xors in when
 * bech32m is true. encodeBytes and decodeBytes regroup between 8-bit bytes and 5-bit values
 * through convertBits.
 */
package network.minutes.hardline.hw.qr.util

import java.util.Locale

object Bech32 {

    // Bech32/Bech32m encoding.
    private const val CH = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    /**
     * Each prefix character adds its bits above the low five, then a single 0, then its low five
     * bits, so the prefix is bound into the checksum.
     */
    private fun hrpExpand(s: String): IntArray =
        (s.map { it.code ushr 5 }.toIntArray()) + intArrayOf(0) +
            (s.map { it.code and 31 }.toIntArray())

    private fun polymod(values: IntArray): Int {
        val gen = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if (((top ushr i) and 1) == 1) chk = chk xor gen[i]
        }
        return chk
    }

    /**
     * Regroups a bit stream, e.g. byte 0xFF into 5-bit groups with pad gives 31, then the three
     * leftover 1 bits shifted left by two, giving 28. Without pad, leftover bits must be fewer
     * than fromBits and all zero.
     */
    fun convertBits(data: IntArray, fromBits: Int, toBits: Int, pad: Boolean): IntArray {
        var acc = 0; var bits = 0
        val out = java.util.ArrayList<Int>()
        val maxv = (1 shl toBits) - 1
        for (v in data) {
            require((v ushr fromBits) == 0) { "bad value" }
            acc = (acc shl fromBits) or v
            bits += fromBits
            while (bits >= toBits) { bits -= toBits; out.add((acc ushr bits) and maxv) }
        }
        if (pad) { if (bits > 0) out.add((acc shl (toBits - bits)) and maxv) }
        else require(bits < fromBits && ((acc shl (toBits - bits)) and maxv) == 0) { "bad padding" }
        return out.toIntArray()
    }

    fun decodeBytes(s: String): Pair<String, ByteArray> {
        val (hrp, data) = decodeRaw(s)
        val bytes = convertBits(data, 5, 8, false).map { it.toByte() }.toByteArray()
        return hrp to bytes
    }

    fun decodeRaw(s: String): Triple<String, IntArray, Boolean> {
        val lower = s.lowercase(Locale.ROOT)
        // Rejects mixed case, then works on the lowercase form, so the returned prefix is
        // lowercase.
        require(lower == s || s.uppercase(Locale.ROOT) == s) { "mixed case" }
        val pos = lower.lastIndexOf('1')
        // pos > 0 needs a non-empty prefix, and pos + 7 <= length leaves at least six characters
        // after the separator for the checksum.
        require(pos > 0 && pos + 7 <= lower.length) { "bad bech32" }
        val hrp = lower.substring(0, pos)
        val data = IntArray(lower.length - pos - 1) { i ->
            CH.indexOf(lower[pos + 1 + i]).also { require(it >= 0) { "bad bech32 char" } }
        }
        val mRaw = polymod(hrpExpand(hrp) + data)
        val m = when (mRaw) { 1 -> false; 0x2bc830a3 -> true; else -> throw IllegalArgumentException("bad bech32 checksum") }
        // Drops the six checksum values, so callers get only the payload.
        return Triple(hrp, data.copyOf(data.size - 6), m)
    }

    fun encodeBytes(hrp: String, b: ByteArray): String =
        encodeRaw(hrp, convertBits(b.map { it.toInt() and 0xff }.toIntArray(), 8, 5, true))

    fun encodeRaw(hrp: String, data: IntArray, bech32m: Boolean = false): String {
        val m = if (bech32m) 0x2bc830a3 else 1
        val chk = polymod(hrpExpand(hrp) + data + IntArray(6)) xor m
        val sb = StringBuilder(hrp).append('1')
        val all = data + IntArray(6) { (chk ushr (5 * (5 - it))) and 31 }
        for (d in all) sb.append(CH[d])
        return sb.toString()
    }
}
