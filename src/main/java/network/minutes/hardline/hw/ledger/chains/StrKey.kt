/*
 * Converts between raw 32-byte keys and account ids. The version byte, the key and a CRC-16 form
 * 35 bytes, written as Base32 without padding. decode reverses this and checks both the version
 * and the checksum.
 */
package network.minutes.hardline.hw.ledger.chains

import java.io.ByteArrayOutputStream

/**
 * Stellar's StrKey Base32 encoding of account ids.
 */
internal object StrKey {

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private const val VERSION = 6 shl 3 // account IDs ("G...")

    /** CRC-16/XMODEM, as Stellar checksums its StrKeys with. */
    private fun crc16(data: ByteArray): Int {
        var crc = 0
        for (b in data) {
            // Each byte enters the top of the register and is shifted out high bit first with
            // polynomial 0x1021, starting from 0.
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
            crc = crc and 0xFFFF
        }
        return crc
    }

    /** Decode a "G..." account id to its raw 32-byte key. */
    fun decode(strkey: String): ByteArray {
        var bits = 0
        var value = 0
        val out = ByteArrayOutputStream()
        for (c in strkey) {
            val i = ALPHABET.indexOf(c)
            require(i >= 0) { "bad base32" }
            // Only low bits of value are read, so bits lost to shifting do not matter, and a
            // remainder under 8 bits at the end is dropped.
            value = (value shl 5) or i
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((value ushr bits) and 0xFF)
            }
        }
        val bytes = out.toByteArray()
        // 56 characters give 280 bits, exactly 35 bytes: the version, 32 key bytes and two
        // checksum bytes.
        require(bytes.size == 35 && bytes[0].toInt() == VERSION) { "not a Stellar account id" }
        val payload = bytes.copyOf(33)
        val crc = crc16(payload)
        // The checksum covers the version and key bytes and is stored low byte first.
        require(bytes[33].toInt() and 0xFF == crc and 0xFF && bytes[34].toInt() and 0xFF == crc ushr 8) {
            "bad StrKey checksum"
        }
        return bytes.copyOfRange(1, 33)
    }

    /** Encode a raw 32-byte key to its "G..." account id. */
    fun encode(pub: ByteArray): String {
        val body = byteArrayOf(VERSION.toByte()) + pub
        val crc = crc16(body)
        val data = body + byteArrayOf(crc.toByte(), (crc ushr 8).toByte())
        val sb = StringBuilder()
        var bits = 0
        var value = 0
        for (b in data) {
            value = (value shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                sb.append(ALPHABET[(value ushr bits) and 0x1F])
            }
        }
        // For a 32-byte key the 280 bits divide evenly by 5, so no tail character is added.
        if (bits > 0) sb.append(ALPHABET[(value shl (5 - bits)) and 0x1F])
        return sb.toString()
    }
}
