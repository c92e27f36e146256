/*
 * Models a Solana signature reply as a CBOR map with an optional tagged request id under key 1 and
 * the required signature bytes under key 2.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/** sol-signature registry item. */
class SolSignature(
    val requestId: ByteArray?,
    /** Signature bytes. [field 2] */
    val signature: ByteArray,
) {
    fun toCbor(): Cbor = Cbor.intMap(
        1L to requestId?.let(RequestId::tagged),
        2L to Cbor.bytes(signature),
    )

    companion object {
        const val TYPE = "sol-signature"

        fun fromCbor(c: Cbor): SolSignature {
            val m = c.untagOptional(Tags.SOL_SIGNATURE).asMap()
            return SolSignature(
                requestId = m[1L]?.let(RequestId::read),
                signature = m[2L]?.asBytes() ?: throw CborException("no signature"),
            )
        }
    }
}
