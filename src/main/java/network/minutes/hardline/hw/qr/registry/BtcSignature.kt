/*
 * Carries a Bitcoin signature with an optional request id and public key, and converts it to and
 * from a CBOR map with integer keys.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

class BtcSignature(
    val requestId: ByteArray?,
    val signature: ByteArray,
    val publicKey: ByteArray?,
) {
    /**
     * The keys match those read by fromCbor: 1 is the request id, 2 the signature and 3 the public
     * key.
     */
    fun toCbor(): Cbor = Cbor.intMap(
        1L to requestId?.let { RequestId.tagged(it) },
        2L to Cbor.bytes(signature),
        3L to publicKey?.let { Cbor.bytes(it) },
    )

    companion object {
        const val TYPE = "btc-signature"

        fun fromCbor(c: Cbor): BtcSignature {
            val m = c.untagOptional(Tags.BTC_SIGNATURE).asMap()
            val requestId = m[1L]?.let { RequestId.read(it) }
            // Only key 2 is required and throws CborException when absent; missing keys 1 and 3
            // give null.
            val sig = m[2L]?.asBytes() ?: throw CborException("no signature")
            val pub = m[3L]?.asBytes()
            return BtcSignature(requestId, sig, pub)
        }
    }
}
