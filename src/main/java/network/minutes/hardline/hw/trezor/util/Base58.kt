/*
 * Converts between byte arrays and Base58 text by treating the bytes as one big unsigned number in
 * base 58, with each leading zero byte kept as one copy of the alphabet's first symbol. The check
 * variants append or verify four bytes of Crypto.dsha256 over the payload. The btc and xrp
 * instances differ only in alphabet.
 */
package network.minutes.hardline.hw.trezor.util

import java.math.BigInteger

/**
 * Base-58 with a configurable alphabet: Bitcoin or the XRP Ledger alphabet. Plus `base58check`
 * (4-byte double-SHA-256 checksum).
 */
class Base58(private val alphabet: String = BTC) {

    fun decode(s: String): ByteArray {
        var n = BigInteger.ZERO
        val base = BigInteger.valueOf(58)
        for (c in s) {
            val i = alphabet.indexOf(c)
            require(i >= 0) { "bad base58 char" }
            n = n.multiply(base).add(BigInteger.valueOf(i.toLong()))
        }
        // toByteArray adds a sign byte when the top bit is set (255 gives 00 FF), so that byte is
        // dropped; zero gives a single 00, which becomes empty so only the leading symbols add
        // zero bytes.
        var bytes = n.toByteArray()
        if (bytes.size > 1 && bytes[0] == 0.toByte()) bytes = bytes.copyOfRange(1, bytes.size)
        if (n.signum() == 0) bytes = ByteArray(0)
        // Preserve leading zero-bytes, encoded as the alphabet's first symbol.
        val leadingZeros = s.takeWhile { it == alphabet[0] }.length
        return ByteArray(leadingZeros) + bytes
    }

    /** Decode+verify a `<base58(payload || dsha256(payload)[0:4])>` string. Returns `payload`. */
    fun decodeCheck(s: String): ByteArray {
        val raw = decode(s)
        require(raw.size >= 5) { "base58check too short" }
        val payload = raw.copyOf(raw.size - 4)
        val check = Crypto.dsha256(payload).copyOf(4)
        val actual = raw.copyOfRange(raw.size - 4, raw.size)
        require(check.contentEquals(actual)) { "bad base58check checksum" }
        return payload
    }

    fun encode(data: ByteArray): String {
        var n = BigInteger(1, data)
        val sb = StringBuilder()
        val base = BigInteger.valueOf(58)
        while (n.signum() > 0) {
            val (q, r) = n.divideAndRemainder(base)
            sb.append(alphabet[r.toInt()])
            n = q
        }
        // Digits come out least significant first, so zero-byte symbols are appended before
        // reversing: bytes 00 01 give "2" then "1", reversed to "12".
        for (b in data) { if (b == 0.toByte()) sb.append(alphabet[0]) else break }
        return sb.reverse().toString()
    }

    fun encodeCheck(payload: ByteArray): String {
        val check = Crypto.dsha256(payload).copyOf(4)
        return encode(payload + check)
    }

    companion object {
        const val BTC = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        /** Bitcoin-style Base58. */
        val btc = Base58(BTC)
        /** XRP's own alphabet. Different from [BTC]. */
        const val XRP = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz"
        val xrp = Base58(XRP)
    }
}
