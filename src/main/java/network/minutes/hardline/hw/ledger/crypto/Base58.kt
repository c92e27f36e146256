/*
 * Converts bytes to and from base58 text over a chosen alphabet by treating the bytes as one big
 * unsigned integer. A base58check layer appends the first four bytes of a double SHA-256 and
 * verifies them on decoding. Two shared instances use the Bitcoin and Ripple alphabets.
 */
package network.minutes.hardline.hw.ledger.crypto

import java.math.BigInteger

/**
 * Base58 with a configurable alphabet (so Ripple's different alphabet is just another instance)
 * plus base58check (4-byte double-SHA-256 tail).
 */
class Base58(private val alphabet: String = BITCOIN) {

    fun encode(input: ByteArray): String {
        var value = java.math.BigInteger(1, input)
        val sb = StringBuilder()
        val radix = java.math.BigInteger.valueOf(58)
        while (value.signum() > 0) {
            val (q, r) = value.divideAndRemainder(radix)
            sb.append(alphabet[r.toInt()])
            value = q
        }
        // Digits come out least significant first, so each leading zero byte is appended as the
        // zero digit before the reversal moves it to the front. For example, bytes 00 00 01 give
        // "211", which reverses to "112" in the Bitcoin alphabet.
        for (b in input) if (b == 0.toByte()) sb.append(alphabet[0]) else break
        return sb.reverse().toString()
    }

    fun decode(s: String): ByteArray {
        var value = java.math.BigInteger.ZERO
        val radix = java.math.BigInteger.valueOf(58)
        for (c in s) {
            val idx = alphabet.indexOf(c)
            require(idx >= 0) { "invalid base58 character" }
            value = value * radix + java.math.BigInteger.valueOf(idx.toLong())
        }
        // BigInteger.toByteArray adds a zero sign byte when the top bit is set, so that byte is
        // dropped here and only the value's bytes remain.
        var bytes = if (value.signum() == 0) ByteArray(0) else value.toByteArray().let { if (it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
        // Restore a leading zero byte for each leading zero-digit character.
        val leading = s.takeWhile { it == alphabet[0] }.length
        return ByteArray(leading) + bytes
    }

    fun checkDecode(s: String): ByteArray {
        val raw = decode(s)
        require(raw.size >= 4) { "base58check too short" }
        val payload = raw.copyOfRange(0, raw.size - 4)
        val check = raw.copyOfRange(raw.size - 4, raw.size)
        val expected = Hashes.dsha256(payload).copyOfRange(0, 4)
        require(check.contentEquals(expected)) { "bad base58check checksum" }
        return payload
    }

    fun checkEncode(payload: ByteArray): String {
        val checksum = Hashes.dsha256(payload).copyOfRange(0, 4)
        return encode(payload + checksum)
    }

    companion object {
        const val BITCOIN = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        const val RIPPLE = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz"

        val btc = Base58(BITCOIN)
        val xrp = Base58(RIPPLE)
    }
}
