/*
 * Holds a Cardano sign-data request and converts it to and from a CBOR map with integer keys,
 * where toCbor and fromCbor share keys 1, 2, 3, 4 and 6 and key 5 is never used.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

class CardanoSignDataRequest(
    val requestId: ByteArray,
    val signData: ByteArray,                   // raw bytes to sign
    val path: CryptoKeypath,
    val publicKey: ByteArray,
    val origin: String? = "",
) {
    fun toCbor(): Cbor = Cbor.intMap(
        1L to RequestId.tagged(requestId),
        2L to Cbor.bytes(signData),
        3L to path.tagged(),
        4L to origin?.let { Cbor.text(it) },
        6L to Cbor.bytes(publicKey),
    )

    companion object {
        const val TYPE = "cardano-sign-data-request"

        fun fromCbor(c: Cbor): CardanoSignDataRequest {
            val m = c.untagOptional(Tags.CARDANO_SIGN_DATA_REQUEST).asMap()
            // Sign data, path and public key throw CborException when missing. A missing request
            // id becomes an empty array, and a missing origin stays null instead of taking the
            // constructor's empty-string default.
            return CardanoSignDataRequest(
                requestId = m[1L]?.let { RequestId.read(it) } ?: byteArrayOf(),
                signData = m[2L]?.asBytes() ?: throw CborException("no sign data"),
                path = CryptoKeypath.fromCbor(m[3L] ?: throw CborException("no path")),
                publicKey = m[6L]?.asBytes() ?: throw CborException("no xpub"),
                origin = m[4L]?.asText(),
            )
        }
    }
}
