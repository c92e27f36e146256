/*
 * Models an Ethereum signature reply as a CBOR map. Key 1 holds the optional tagged request id,
 * key 2 the required signature and key 3 an optional origin.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/** eth-signature registry item. */
class EthSignature(
    val requestId: ByteArray?,
    /** Signature bytes. [field 2] */
    val signature: ByteArray,
    val origin: String? = null,
) {
    fun toCbor(): Cbor = Cbor.intMap(
        1L to requestId?.let(RequestId::tagged),
        2L to Cbor.bytes(signature),
        3L to origin?.let(Cbor::text),
    )

    companion object {
        const val TYPE = "eth-signature"

        fun fromCbor(c: Cbor): EthSignature {
            val m = c.untagOptional(Tags.ETH_SIGNATURE).asMap()
            return EthSignature(
                requestId = m[1L]?.let(RequestId::read),
                signature = m[2L]?.asBytes() ?: throw CborException("no signature"),
                origin = m[3L]?.asText(),
            )
        }
    }
}
