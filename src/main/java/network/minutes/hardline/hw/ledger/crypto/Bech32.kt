package network.minutes.hardline.hw.ledger.crypto

/**
 * Bech32 (BIP-173) and Bech32m (BIP-350): 5-bit groups, error-detecting checksum.
 * Bech32 for native-segwit v0; Bech32m for taproot (v1+).
 */
object Bech32 {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private const val BECH32M = 0x2bc830a3

    /**
     * High 3 bits of each character, a 0 separator, then the low 5 bits; "bc" gives [3, 3, 0, 2,
     * 3].
     */
    private fun hrpExpand(hrp: String): IntArray =
        IntArray(hrp.length) { hrp[it].code ushr 5 } + intArrayOf(0) + IntArray(hrp.length) { hrp[it].code and 31 }

    private fun polymod(values: IntArray): Int {
        val gen = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            // The low 25 bits are kept before the shift; the 5 bits shifted out, saved in top, are
            // folded back through gen.
            chk = (chk and 0x1ffffff shl 5) xor v
            for (i in 0..4) if ((top ushr i) and 1 == 1) chk = chk xor gen[i]
        }
        return chk
    }

    /** Regroups [fromBits]-bit values into [toBits]-bit groups (BIP-173 reference), padding when [pad] is set. */
    fun convertBits(data: ByteArray, fromBits: Int, toBits: Int, pad: Boolean): IntArray {
        var acc = 0
        var bits = 0
        val out = ArrayList<Int>()
        val maxv = (1 shl toBits) - 1
        for (b in data) {
            val value = b.toInt() and 0xff
            // Each input value must fit in fromBits bits.
            require(value ushr fromBits == 0) { "bad value" }
            acc = (acc shl fromBits) or value
            bits += fromBits
            while (bits >= toBits) {
                bits -= toBits
                out.add((acc ushr bits) and maxv)
            }
        }
        if (pad) {
            // Leftover bits are shifted up into one last group; a 32-byte program (256 bits) gives
            // 51 full groups plus 1 padded group, 52 in all.
            if (bits > 0) out.add((acc shl (toBits - bits)) and maxv)
        } else {
            // Without padding, the leftover must be shorter than one input group and all zero.
            require(bits < fromBits && ((acc shl (toBits - bits)) and maxv) == 0) { "invalid padding" }
        }
        return out.toIntArray()
    }

    /**
     * Decode to (hrp, 5-bit data without checksum, isBech32m).
     * Bech32m-ness is detected by the checksum constant so v0 and v1+ can't be swapped.
     */
    fun decode(s: String): Triple<String, IntArray, Boolean> {
        val str = s.lowercase()
        val pos = str.lastIndexOf('1')
        // The last '1' is the separator because the hrp may itself contain '1'; the hrp must not
        // be empty, and 6 checksum characters must follow.
        require(pos >= 1 && pos + 7 <= str.length) { "invalid bech32" }
        val hrp = str.substring(0, pos)
        val data = IntArray(str.length - pos - 1) {
            val p = CHARSET.indexOf(str[pos + 1 + it])
            require(p >= 0) { "invalid bech32 char" }
            p
        }
        // A residue of 1 marks Bech32 and the BECH32M constant marks Bech32m; any other residue is
        // rejected.
        val mod = polymod(hrpExpand(hrp) + data)
        require(mod == 1 || mod == BECH32M) { "bad bech32 checksum" }
        return Triple(hrp, data.copyOfRange(0, data.size - 6), mod == BECH32M)
    }

    fun encode(hrp: String, data5: IntArray, bech32m: Boolean = false): String {
        // Six zero slots stand in for the checksum, and XOR with the variant constant makes the
        // finished string's polymod equal that constant.
        val checksum = polymod(hrpExpand(hrp) + data5 + IntArray(6)) xor if (bech32m) BECH32M else 1
        val sb = StringBuilder(hrp).append('1')
        for (d in data5) sb.append(CHARSET[d])
        // The 30-bit checksum is emitted as six 5-bit groups, highest first.
        for (i in 0..5) sb.append(CHARSET[(checksum ushr (5 * (5 - i))) and 31])
        return sb.toString()
    }

    /** Encode a segwit address from a witness program: v1+ uses Bech32m, v0 uses Bech32 (BIP-350). */
    fun segwitAddress(hrp: String, witnessVersion: Int, program: ByteArray): String {
        // The witness version is one 5-bit value placed before the converted program.
        val data5 = intArrayOf(witnessVersion) + convertBits(program, 8, 5, true)
        return encode(hrp, data5, bech32m = witnessVersion != 0)
    }

    /** Decode a segwit address to its scriptPubKey (version opcode, program length, then the program). */
    fun segwitScript(expectedHrp: String, address: String): ByteArray {
        val (hrp, data5, isBech32m) = decode(address)
        require(hrp == expectedHrp) { "wrong network prefix" }
        val ver = data5[0]
        // Version 0 must use Bech32 and every later version Bech32m, so a checksum of the wrong
        // variant fails here.
        require((ver == 0) == !isBech32m) { "wrong checksum variant" }
        val program = convertBits(data5.copyOfRange(1, data5.size).map { it.toByte() }.toByteArray(), 5, 8, false)
            .map { it.toByte() }.toByteArray()
        require(ver in 0..16 && program.size in 2..40) { "bad witness program" }
        // Version 0 maps to opcode 0x00; versions 1 to 16 map to 0x51 to 0x60.
        val opVer = (if (ver == 0) 0x00 else 0x50 + ver).toByte()
        return byteArrayOf(opVer, program.size.toByte()) + program
    }
}
