/*
 * Holds a Bitcoin sign request and encodes it as a CBOR map with integer keys 1 to 6, for the UR
 * type named by TYPE.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor

/** Bitcoin sign-request (UR type `btc-sign-request`). */
class BtcSignRequest(
    val requestId: ByteArray,
    val message: ByteArray,
    val paths: List<CryptoKeypath>,
    val addresses: List<String>?,
    val origin: String? = "",
) {
    /**
     * Key 3 is always the constant 1, and keys 5 and 6 get null when addresses or origin are null.
     */
    fun toCbor(): Cbor = Cbor.intMap(
        1L to RequestId.tagged(requestId),
        2L to Cbor.bytes(message),
        3L to Cbor.uint(1L),
        4L to Cbor.array(paths.map { it.tagged() }),
        5L to addresses?.let { Cbor.array(it.map { a -> Cbor.text(a) }) },
        6L to origin?.let { Cbor.text(it) },
    )

    companion object {
        const val TYPE = "btc-sign-request"
    }
}
