/*
 * Converts between byte arrays and hex text; dec accepts an optional 0x or 0X prefix and either
 * case, while enc always writes two lowercase digits per byte.
 */
package network.minutes.hardline.hw.trezor.util

object Hex {
    fun dec(s0: String): ByteArray {
        val s = s0.removePrefix("0x").removePrefix("0X")
        require(s.length % 2 == 0) { "odd hex length" }
        return ByteArray(s.length / 2) { i ->
            val h = Character.digit(s[2 * i], 16); val l = Character.digit(s[2 * i + 1], 16)
            require(h >= 0 && l >= 0) { "bad hex" }
            ((h shl 4) or l).toByte()
        }
    }

    fun enc(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
