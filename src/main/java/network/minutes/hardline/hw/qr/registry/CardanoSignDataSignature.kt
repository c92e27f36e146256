/*
 * Converts a data signature and the public key that made it to and from a CBOR integer-keyed map.
 * Key 1 holds an optional tagged request id, key 2 holds the signature bytes and key 3 holds the
 * public key bytes.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/**
 * `cardano-sign-data-signature` — a data [signature] together with the [publicKey] that made it.
 * CBOR tag 2206.
 */
class CardanoSignDataSignature(
    val requestId: ByteArray?,
    val signature: ByteArray,
    val publicKey: ByteArray,
) {
    fun toCbor(): Cbor = Cbor.intMap(
        1L to requestId?.let { RequestId.tagged(it) },
        2L to Cbor.bytes(signature),
        3L to Cbor.bytes(publicKey),
    )

    companion object {
        const val TYPE = "cardano-sign-data-signature"

        fun fromCbor(c: Cbor): CardanoSignDataSignature {
            // The input is read with or without tag 2206 around it. A missing key 2 or 3 throws
            // CborException, but a missing key 1 leaves requestId null.
            val m = c.untagOptional(Tags.CARDANO_SIGN_DATA_SIGNATURE).asMap()
            val requestId = m[1L]?.let { RequestId.read(it) }
            val signature = m[2L]?.asBytes() ?: throw CborException("no signature")
            val publicKey = m[3L]?.asBytes() ?: throw CborException("no public key")
            return CardanoSignDataSignature(requestId, signature, publicKey)
        }
    }
}
