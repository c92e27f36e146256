/*
 * Builds the coin-specific message digest and checks a 65-byte recoverable signature against a
 * key, rewriting its header byte. The digest uses the same prefix scheme that
 * BtcLegacyApp.signMessage hashes.
 */
package network.minutes.hardline.hw.ledger.chains.btc

import java.math.BigInteger
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.crypto.Secp256k1
import network.minutes.hardline.hw.ledger.util.Bytes
import kotlin.text.Charsets

/**
 * Ledger Bitcoin message signing — the recovery byte carries the compressed-key offset (27+4).
 */
object BtcMessage {
    fun digest(coinName: String, message: ByteArray): ByteArray {
        val prefix = "$coinName Signed Message:\n".toByteArray(Charsets.US_ASCII)
        // Both the prefix and the message are prefixed with their varint lengths and double
        // SHA-256 hashed. For "Litecoin", the prefix is 25 bytes, so its length byte is 0x19.
        return Hashes.dsha256(Bytes.varint(prefix.size) + prefix + Bytes.varint(message.size) + message)
    }

    /** Frame as [compressed recovery][r][s], verifying which recovery value matches [pub]. */
    @Throws(HardwareWalletException.SignatureMismatch::class)
    fun check(sig: ByteArray, digest: ByteArray, pub: ByteArray): ByteArray {
        // Only a 65-byte signature is accepted, and its incoming first byte is ignored.
        if (sig.size != 65) throw Ledger.mismatch("message signature length ${sig.size}")
        val r = BigInteger(1, sig.copyOfRange(1, 33))
        val s = BigInteger(1, sig.copyOfRange(33, 65))
        val id = Secp256k1.recId(digest, r, s, pub)
        if (id < 0) throw Ledger.mismatch("message signature does not verify")
        // The header 31+id equals 27+4+id, the same byte signMessage produces.
        return byteArrayOf((31 + id).toByte()) + sig.copyOfRange(1, 65)
    }
}
