/*
 * Models a Solana signing request as a CBOR map: key 1 request id, 2 payload, 3 key path, 4
 * address, 5 origin and 6 sign type. The first three are required when decoding.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/** sol-sign-request registry item. */
class SolSignRequest(
    val requestId: ByteArray,
    val signData: ByteArray,
    val path: CryptoKeypath,
    val address: ByteArray?,
    val signType: Int,
    val origin: String? = "TELRPC",
) {
    /**
     * Origin sits at key 5 and signType at key 6, so the map order differs from the constructor's
     * parameter order.
     */
    fun toCbor(): Cbor = Cbor.intMap(
        1L to RequestId.tagged(requestId),
        2L to Cbor.bytes(signData),
        3L to path.tagged(),
        4L to address?.let(Cbor::bytes),
        5L to origin?.let(Cbor::text),
        6L to Cbor.uint(signType.toLong()),
    )

    companion object {
        const val TYPE = "sol-sign-request"
        const val TRANSACTION = 1
        const val MESSAGE = 2

        @Throws(CborException::class)
        fun fromCbor(c: Cbor): SolSignRequest {
            val m = c.untagOptional(Tags.SOL_SIGN_REQUEST).asMap()
            return SolSignRequest(
                requestId = RequestId.read(m[1L] ?: throw CborException("no request id")),
                signData = m[2L]?.asBytes() ?: throw CborException("no sign data"),
                path = CryptoKeypath.fromCbor(m[3L] ?: throw CborException("no path")),
                address = m[4L]?.asBytes(),
                signType = m[6L]?.asInt() ?: TRANSACTION,
                origin = m[5L]?.asText(),
            )
        }
    }
}
