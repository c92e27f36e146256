/*
 * Converts bytes to and from Base58 text by treating them as one unsigned big integer, with each
 * leading zero byte written as a '1'. The Check variants add or verify a four-byte suffix taken
 * from Crypto.dsha256.
 */
package network.minutes.hardline.hw.bitbox02.util

import java.math.BigInteger

/** Base58 + Base58Check codecs. Pure JVM. */
object Base58 {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun encode(data: ByteArray): String {
        var x = BigInteger(1, data)
        val sb = StringBuilder()
        val base = BigInteger.valueOf(58)
        // Digits come out least significant first, so the result is reversed after the '1's are
        // appended; for example, bytes 00 00 01 give "2", then "211", then "112".
        while (x.signum() > 0) {
            val qr = x.divideAndRemainder(base)
            sb.append(ALPHABET[qr[1].toInt()])
            x = qr[0]
        }
        var zeros = 0
        for (b in data) { if (b.toInt() == 0) zeros++ else break }
        repeat(zeros) { sb.append('1') }
        return sb.reverse().toString()
    }

    fun decode(s: String): ByteArray {
        var x = BigInteger.ZERO
        val base = BigInteger.valueOf(58)
        for (c in s) {
            val d = ALPHABET.indexOf(c)
            require(d >= 0) { "bad base58 char" }
            x = x.multiply(base).add(BigInteger.valueOf(d.toLong()))
        }
        // toByteArray may add a sign byte (255 becomes 00 FF), which is dropped here; zero yields
        // a single 00 byte, which is cleared below so that only the leading '1's supply zeros.
        var raw = x.toByteArray()
        if (raw.size > 1 && raw[0].toInt() == 0) raw = raw.copyOfRange(1, raw.size)
        if (x.signum() == 0) raw = ByteArray(0)
        var leading = 0
        for (c in s) { if (c == '1') leading++ else break }
        return ByteArray(leading) + raw
    }

    /** Decode Base58Check, verify the 4-byte double-SHA256 checksum, return the payload. */
    fun decodeCheck(s: String): ByteArray {
        val full = decode(s)
        // The input needs at least one payload byte plus the four checksum bytes.
        require(full.size >= 5) { "base58check too short" }
        val body = full.copyOf(full.size - 4)
        val chk = Crypto.dsha256(body).copyOf(4)
        require(chk.contentEquals(full.copyOfRange(full.size - 4, full.size))) { "bad base58check checksum" }
        return body
    }

    fun encodeCheck(p: ByteArray): String {
        val chk = Crypto.dsha256(p).copyOf(4)
        return encode(p + chk)
    }
}
