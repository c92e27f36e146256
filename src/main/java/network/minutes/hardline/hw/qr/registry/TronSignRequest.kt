package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/**
 * Registry type `tron-sign-request`.
 *
 * CBOR keys: 1 = request-id (tagged, required); 2 = sign-data (bytes);
 * 3 = data-type (uint, 1 = transaction, 2 = personal message; transaction
 * when absent); 4 = crypto-keypath; 5 = address (bytes, optional);
 * 6 = origin (text, optional).
 */
class TronSignRequest(
    val requestId: ByteArray,
    val signData: ByteArray,
    // 1 = transaction, 2 = personal message.
    val dataType: Int,
    val path: CryptoKeypath,
    // Expected signer address, optional.
    val address: ByteArray?,
    val origin: String? = "TELRPC",
) {
    /**
     * Key 3 is written for every data type, so the transaction default in fromCbor only matters
     * for maps that leave it out.
     */
    fun toCbor(): Cbor = Cbor.intMap(
        1L to RequestId.tagged(requestId),
        2L to Cbor.bytes(signData),
        3L to Cbor.uint(dataType.toLong()),
        4L to path.tagged(),
        5L to address?.let { Cbor.bytes(it) },
        6L to origin?.let { Cbor.text(it) },
    )

    companion object {
        const val TYPE = "tron-sign-request"
        const val TRANSACTION = 1
        const val PERSONAL_MESSAGE = 2

        // Request id, sign data and path throw CborException when missing; absent address and
        // origin stay null instead of taking the constructor default.
        fun fromCbor(c: Cbor): TronSignRequest {
            // Tag 5201 is stripped if present, so tagged and bare maps both read.
            val m = c.untagOptional(Tags.TRON_SIGN_REQUEST).asMap()
            return TronSignRequest(
                requestId = RequestId.read(m[1L] ?: throw CborException("no request id")),
                signData = m[2L]?.asBytes() ?: throw CborException("no sign data"),
                dataType = m[3L]?.asInt() ?: TRANSACTION,
                path = CryptoKeypath.fromCbor(m[4L] ?: throw CborException("no path")),
                address = m[5L]?.asBytes(),
                origin = m[6L]?.asText(),
            )
        }
    }
}
