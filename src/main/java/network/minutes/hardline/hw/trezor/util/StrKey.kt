/*
 * Converts 32-byte public keys to and from Stellar account strings, which are 56 Base32
 * characters. encodeAccount prefixes the version byte, appends a two-byte CRC16 of those 33 bytes
 * and Base32-encodes the result. decodeAccount reverses this, rejecting wrong lengths, versions or
 * checksums.
 */
package network.minutes.hardline.hw.trezor.util

import java.io.ByteArrayOutputStream

/** Stellar strkey: Base32(version ‖ payload ‖ CRC16-XModem(version ‖ payload)). */
object StrKey {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /**
     * 6 shl 3 is 48; its top five bits are 6, so every encoded account begins with 'G'.
     */
    private const val VERSION_ACCOUNT: Int = 6 shl 3

    private fun crc16(data: ByteArray): Int {
        var crc = 0
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                // MSB-first CRC with polynomial 0x1021 from a zero start; the next line keeps it
                // to 16 bits.
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
                crc = crc and 0xFFFF
            }
        }
        return crc
    }

    private fun base32(data: ByteArray): String {
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in data) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                sb.append(ALPHABET[buffer ushr bits and 0x1F])
            }
        }
        // Pads any leftover bits with zeros; 35 bytes is 280 bits, an exact multiple of 5, so
        // accounts never reach this.
        if (bits > 0) sb.append(ALPHABET[buffer shl (5 - bits) and 0x1F])
        return sb.toString()
    }

    private fun unbase32(s: String): ByteArray {
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in s) {
            val v = ALPHABET.indexOf(c)
            require(v >= 0) { "bad base32" }
            buffer = (buffer shl 5) or v
            bits += 5
            // Fewer than eight bits left at the end are dropped.
            if (bits >= 8) {
                bits -= 8
                out.write(buffer ushr bits and 0xFF)
            }
        }
        return out.toByteArray()
    }

    fun decodeAccount(s: String): ByteArray {
        val raw = unbase32(s)
        require(raw.size == 35 && raw[0].toInt() == VERSION_ACCOUNT) { "not a Stellar account id" }
        val body = raw.copyOf(33)
        val check = crc16(body)
        // The checksum is stored low byte first.
        val ok =
            (raw[33].toInt() and 0xFF) == (check and 0xFF) &&
                (raw[34].toInt() and 0xFF) == (check ushr 8)
        require(ok) { "bad StrKey checksum" }
        return raw.copyOfRange(1, 33)
    }

    fun encodeAccount(pub: ByteArray): String {
        require(pub.size == 32)
        val payload = byteArrayOf(VERSION_ACCOUNT.toByte()) + pub
        val check = crc16(payload)
        return base32(payload + byteArrayOf((check and 0xFF).toByte(), (check ushr 8).toByte()))
    }
}
