/*
 * Renders 20 address bytes as "0x" plus hex, uppercasing each letter whose matching keccak nibble
 * of the hex text is 8 or more.
 */
package network.minutes.hardline.hw.qr.chains

import network.minutes.hardline.hw.qr.util.Crypto
import network.minutes.hardline.hw.qr.util.Hex

/** EIP-55 mixed-case checksum over the address keccak. */
object EvmAddress {
    fun checksum(addr20: ByteArray): String {
        val hex = Hex.enc(addr20)
        // The hash covers the hex text, not the raw bytes.
        val h = Hex.enc(Crypto.keccak(hex.toByteArray()))
        val out = StringBuilder("0x")
        for (i in hex.indices) {
            val c = hex[i]
            // Digits pass unchanged; a nibble 'c' (12) turns 'a' into 'A'.
            out.append(if (c in 'a'..'f' && Character.digit(h[i], 16) >= 8) c.uppercaseChar() else c)
        }
        return out.toString()
    }

    fun of(pub: ByteArray): String = checksum(Crypto.ethAddress(pub))
}
