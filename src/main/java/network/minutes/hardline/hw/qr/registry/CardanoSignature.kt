/*
 * Converts a signing result to and from a CBOR integer-keyed map, where key 1 holds an optional
 * tagged request id and key 2 holds the witness set bytes.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/**
 * `cardano-signature` — carries the raw CBOR [witnessSet] produced by signing. CBOR tag 2203.
 */
class CardanoSignature(
    val requestId: ByteArray?,
    val witnessSet: ByteArray,
) {
    fun toCbor(): Cbor = Cbor.intMap(
        1L to requestId?.let { RequestId.tagged(it) },
        2L to Cbor.bytes(witnessSet),
    )

    companion object {
        const val TYPE = "cardano-signature"

        fun fromCbor(c: Cbor): CardanoSignature {
            val m = c.untagOptional(Tags.CARDANO_SIGNATURE).asMap()
            val requestId = m[1L]?.let { RequestId.read(it) }
            // The witness set is required, so a map without key 2 throws CborException, while a
            // missing key 1 gives a null requestId.
            val witnessSet = m[2L]?.asBytes() ?: throw CborException("no witness set")
            return CardanoSignature(requestId, witnessSet)
        }
    }
}
