/*
 * Converts between byte arrays and Base58 text by reading the bytes as one unsigned big-endian
 * integer and writing it in base 58, with each leading zero byte kept as one copy of the
 * alphabet's first character. The check variants append the first four bytes of Crypto.dsha256 of
 * the payload before encoding, and strip and verify those bytes after decoding. The alphabet sets
 * both the digit values and the zero character, so text must be decoded with an instance using the
 * alphabet it was encoded with.
 */
package network.minutes.hardline.hw.qr.util

import java.math.BigInteger

/**
 * Base58 encoding in two alphabets:
 * - [BTC] the Bitcoin alphabet.
 * - [XRP] the Ripple alphabet.
 *
 * Leading zero bytes encode as the alphabet's first character.
 */
class Base58(private val alphabet: String = BTC) {

    fun decode(s: String): ByteArray {
        // base58 decode via BigInteger + leading-zero handling
        var num = java.math.BigInteger.ZERO
        val base = java.math.BigInteger.valueOf(58)
        for (ch in s) {
            val idx = alphabet.indexOf(ch)
            require(idx >= 0) { "bad base58 char" }
            num = num.multiply(base).add(java.math.BigInteger.valueOf(idx.toLong()))
        }
        var bytes = num.toByteArray()
        // BigInteger.toByteArray adds a 0 sign byte when the top bit is set, so 255 gives [0, -1];
        // dropping it leaves only magnitude bytes.
        if (bytes.size > 1 && bytes[0].toInt() == 0) bytes = bytes.copyOfRange(1, bytes.size)
        // Zero yields [0] from toByteArray, so it is cleared here and zero characters are counted
        // only through leading.
        if (num.signum() == 0) bytes = ByteArray(0)
        // count leading zeros
        var leading = 0
        for (ch in s) { if (ch == alphabet[0]) leading++ else break }
        val out = ByteArray(leading)
        return out + bytes
    }

    fun decodeCheck(s: String): ByteArray {
        val all = decode(s)
        // Requires at least one payload byte plus the four check bytes.
        require(all.size >= 5) { "base58check too short" }
        val payload = all.copyOf(all.size - 4)
        val check = Crypto.dsha256(payload).copyOf(4)
        require(check.contentEquals(all.copyOfRange(all.size - 4, all.size))) { "bad base58check checksum" }
        return payload
    }

    fun encode(data: ByteArray): String {
        var num = java.math.BigInteger(1, data)
        val sb = StringBuilder()
        val base = java.math.BigInteger.valueOf(58)
        while (num.signum() > 0) {
            val divRem = num.divideAndRemainder(base)
            sb.append(alphabet[divRem[1].toInt()])
            num = divRem[0]
        }
        // The division loop emits nothing for leading zero bytes, so each one adds a zero
        // character here, and these come first after the reverse.
        for (b in data) { if (b.toInt() == 0) sb.append(alphabet[0]) else break }
        return sb.reverse().toString()
    }

    fun encodeCheck(payload: ByteArray): String {
        val check = Crypto.dsha256(payload).copyOf(4)
        return encode(payload + check)
    }

    companion object {
        const val BTC = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        const val XRP = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz"
        val btc = Base58(BTC)
        val xrp = Base58(XRP)
    }
}
