/*
 * Converts between byte arrays and hex text. `enc` always writes lowercase with a 0x prefix, and
 * `dec` trims the input and accepts either case, with or without a 0x or 0X prefix.
 */
package network.minutes.hardline.abi

object Hex {
    /** Accepts an optional 0x prefix, rejects anything that is not a lowercase-or-uppercase hex string. */
    fun dec(s: String): ByteArray {
        val clean = s.trim().removePrefix("0x").removePrefix("0X")
        if (clean.length % 2 != 0) throw IllegalArgumentException("hex length must be even")
        if (clean.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) throw IllegalArgumentException("not hex")
        // Each pair of characters makes one byte with the high nibble first, so "1f" gives 31, and
        // an empty string gives an empty array.
        return ByteArray(clean.length / 2) { i ->
            val hi = Character.digit(clean[i * 2], 16)
            val lo = Character.digit(clean[i * 2 + 1], 16)
            ((hi shl 4) + lo).toByte()
        }
    }

    /**
     * Masking with 0xff stops negative bytes from sign-extending, so byte -1 prints as "ff".
     */
    fun enc(bs: ByteArray): String = "0x" + bs.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
