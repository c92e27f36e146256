/*
 * Converts between byte arrays and lowercase hex text; decoding accepts an optional 0x or 0X
 * prefix and either letter case, and rejects odd lengths and non-hex characters.
 */
package network.minutes.hardline.hw.bitbox02.util

object Hex {
    fun dec(s0: String): ByteArray {
        val clean = s0.removePrefix("0x").removePrefix("0X")
        require(clean.length % 2 == 0) { "odd hex length" }
        val n = clean.length / 2
        val out = ByteArray(n)
        for (i in 0 until n) {
            val hi = Character.digit(clean[i * 2], 16)
            val lo = Character.digit(clean[i * 2 + 1], 16)
            require(hi >= 0 && lo >= 0) { "bad hex" }
            out[i] = (hi shl 4 or lo).toByte()
        }
        return out
    }

    fun enc(bs: ByteArray): String {
        // Masking with 0xFF stops negative bytes from sign-extending.
        return bs.joinToString("") { b -> String.format("%02x", b.toInt() and 0xFF) }
    }
}
