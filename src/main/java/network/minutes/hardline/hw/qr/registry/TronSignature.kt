/*
 * Carries the signature for a Tron signing request and converts it to and from a CBOR
 * integer-keyed map. fromCbor accepts the map with or without its registry tag, keeps a missing
 * request id as null and rejects a map without signature bytes.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/**
 * Registry type `tron-signature`.
 *
 * CBOR keys: 1 = request-id (optional); 2 = the signature bytes.
 */
class TronSignature(
    val requestId: ByteArray?,
    val signature: ByteArray,
) {
    fun toCbor(): Cbor = Cbor.intMap(
        1L to requestId?.let { RequestId.tagged(it) },
        2L to Cbor.bytes(signature),
    )

    companion object {
        const val TYPE = "tron-signature"

        fun fromCbor(c: Cbor): TronSignature {
            val m = c.untagOptional(Tags.TRON_SIGNATURE).asMap()
            val requestId = m[1L]?.let { RequestId.read(it) }
            val sig = m[2L]?.asBytes() ?: throw CborException("no signature")
            return TronSignature(requestId, sig)
        }
    }
}
