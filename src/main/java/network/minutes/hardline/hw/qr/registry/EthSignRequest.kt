/*
 * Models an Ethereum signing request as a CBOR map keyed 1 to 7. toCbor writes each field under
 * its number, and fromCbor reads the fields back. Decoding fails on a missing id, payload or path
 * and fills defaults for the rest.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/** eth-sign-request registry item. */
class EthSignRequest(
    val requestId: ByteArray,
    val signData: ByteArray,
    /** 1 transaction, 2 typed data, 3 personal message, 4 typed transaction. [field 3] */
    val dataType: Int,
    /** Chain id, optional. [field 4] */
    val chainId: Long?,
    /** Path to the signing key. [field 5] */
    val path: CryptoKeypath,
    /** Signer address, optional. [field 6] */
    val address: ByteArray?,
    /** Request origin, optional; defaults to "TELRPC". [field 7] */
    val origin: String? = "TELRPC",
) {
    /**
     * The request id is wrapped by RequestId.tagged and the key path by its own tagged form, so
     * fromCbor must unwrap both the same way.
     */
    fun toCbor(): Cbor = Cbor.intMap(
        1L to RequestId.tagged(requestId),
        2L to Cbor.bytes(signData),
        3L to Cbor.uint(dataType.toLong()),
        4L to chainId?.let(Cbor::int),
        5L to path.tagged(),
        6L to address?.let(Cbor::bytes),
        7L to origin?.let(Cbor::text),
    )

    companion object {
        const val TYPE = "eth-sign-request"
        const val TRANSACTION = 1
        const val TYPED_DATA = 2
        const val PERSONAL_MESSAGE = 3
        const val TYPED_TRANSACTION = 4

        @Throws(CborException::class)
        fun fromCbor(c: Cbor): EthSignRequest {
            val m = c.untagOptional(Tags.ETH_SIGN_REQUEST).asMap()
            return EthSignRequest(
                requestId = RequestId.read(m[1L] ?: throw CborException("no request id")),
                signData = m[2L]?.asBytes() ?: throw CborException("no sign data"),
                dataType = m[3L]?.asInt() ?: TRANSACTION,
                chainId = m[4L]?.asLong(),
                path = CryptoKeypath.fromCbor(m[5L] ?: throw CborException("no path")),
                address = m[6L]?.asBytes(),
                origin = m[7L]?.asText(),
            )
        }
    }
}
