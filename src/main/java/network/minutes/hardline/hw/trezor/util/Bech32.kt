/*
 * Encodes and decodes Bech32 and Bech32m strings: the human-readable part, the separator '1', then
 * 5-bit symbols ending in a six-symbol checksum that polymod computes over the expanded HRP and
 * the data. convertBits regroups byte payloads between 8-bit and 5-bit values. decodeRaw accepts
 * either checksum constant, while encodeBytes always writes plain Bech32.
 */
package network.minutes.hardline.hw.trezor.util

import java.util.Locale

/**
 * Bech32/Bech32m (BIP-173/350).
 */
object Bech32 {

    private const val CH = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    /**
     * Each HRP character gives its high bits, then a 0 separator follows, then each character's
     * low 5 bits: "bc" expands to 3, 3, 0, 2, 3.
     */
    private fun hrpExpand(hrp: String): IntArray {
        val a = IntArray(hrp.length) { hrp[it].code ushr 5 }
        val b = IntArray(hrp.length) { hrp[it].code and 31 }
        return a + intArrayOf(0) + b
    }

    private fun polymod(values: IntArray): Int {
        val gen = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            // chk shifts its low 25 bits up five and mixes in the next symbol; the five bits
            // shifted out choose which generator words are xored in.
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0..4) if (top ushr i and 1 == 1) chk = chk xor gen[i]
        }
        return chk
    }

    /** Regroup a bit stream from `fromBits` to `toBits`-wide values. */
    fun convertBits(data: IntArray, fromBits: Int, toBits: Int, pad: Boolean): IntArray {
        var acc = 0; var bits = 0
        val out = mutableListOf<Int>()
        val maxv = (1 shl toBits) - 1
        for (v in data) {
            require((v ushr fromBits) == 0) { "bad value" }
            acc = (acc shl fromBits) or v
            bits += fromBits
            while (bits >= toBits) {
                bits -= toBits
                out.add((acc ushr bits) and maxv)
            }
        }
        if (pad) {
            // Padding fills the leftover bits with zeros: byte FF regrouped to 5 bits gives 31,
            // then 11100, which is 28.
            if (bits > 0) out.add((acc shl (toBits - bits)) and maxv)
        } else {
            // Without padding, the leftover bits must be fewer than one input value and all zero,
            // or the input is rejected.
            require(bits < fromBits && (((acc shl (toBits - bits)) and maxv) == 0)) { "bad padding" }
        }
        return out.toIntArray()
    }

    /** Decode a bech32/bech32m string to its raw byte payload (HRP returned too). */
    fun decodeBytes(s: String): Pair<String, ByteArray> {
        val (hrp, fivebit, _) = decodeRaw(s)
        return hrp to convertBits(fivebit, 5, 8, false).let { arr -> ByteArray(arr.size) { arr[it].toByte() } }
    }

    /** Returns `Triple(hrp, 5-bit data (checksum stripped), isBech32m)`. */
    fun decodeRaw(s: String): Triple<String, IntArray, Boolean> {
        val str = s.lowercase(Locale.ROOT)
        require(str == s || s.uppercase(Locale.ROOT) == s) { "mixed case" }
        val pos = str.lastIndexOf('1')
        // Requires a non-empty HRP and at least six symbols after the last '1', so the checksum
        // can be stripped.
        require(pos > 0 && pos + 7 <= str.length) { "bad bech32" }
        val hrp = str.substring(0, pos)
        val data = IntArray(str.length - pos - 1) { val idx = CH.indexOf(str[pos + 1 + it]); require(idx >= 0) { "bad bech32 char" }; idx }
        val polymodConst = polymod(hrpExpand(hrp) + data)
        require(polymodConst == 1 || polymodConst == 0x2bc830a3) { "bad bech32 checksum" }
        val isM = polymodConst == 0x2bc830a3
        return Triple(hrp, data.copyOf(data.size - 6), isM)
    }

    /** Encode a byte payload to a bech32 string under `hrp`. */
    fun encodeBytes(hrp: String, b: ByteArray): String {
        val ints = IntArray(b.size) { b[it].toInt() and 0xFF }
        return encodeRaw(hrp, convertBits(ints, 8, 5, true))
    }

    /** Encode a pre-5-bit-packed `data` to a bech32 (or, with `m`, bech32m) string under `hrp`. */
    fun encodeRaw(hrp: String, data: IntArray, m: Boolean = false): String {
        val checksumConst = if (m) 0x2bc830a3 else 1
        // Six zero symbols reserve the checksum positions; xoring in the constant makes polymod of
        // the finished string equal that constant, which decodeRaw checks.
        val poly = polymod(hrpExpand(hrp) + data + IntArray(6)) xor checksumConst
        val sb = StringBuilder(hrp).append('1')
        val chk = IntArray(6) { (poly ushr (5 * (5 - it))) and 31 }
        for (v in data + chk) sb.append(CH[v])
        return sb.toString()
    }
}
