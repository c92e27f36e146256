package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor

/**
 * `cardano-sign-request` — asks for the Cardano transaction [tx] to be signed.
 * Contains [requestId], [tx], the spent [utxos], [certKeys] (optional) and [origin] (optional).
 * CBOR tag 2202.
 */
class CardanoSignRequest(
    val requestId: ByteArray,
    val tx: ByteArray,
    val utxos: List<CardanoUtxo>,
    val certKeys: List<CardanoCertKey> = emptyList(),
    val origin: String? = "TELRPC",
) {
    fun toCbor(): Cbor {
        // Each entry carries its own tag: 2201 for UTXOs and 2204 for cert keys.
        val utxoItems = utxos.map { Cbor.tag(Tags.CARDANO_UTXO, it.toCbor()) }
        val certKeyItems = certKeys.map { Cbor.tag(Tags.CARDANO_CERT_KEY, it.toCbor()) }
        // Key 4 is always written, even as an empty array. A null origin leaves key 5 out.
        return Cbor.intMap(
            1L to RequestId.tagged(requestId),
            2L to Cbor.bytes(tx),
            3L to Cbor.array(utxoItems),
            4L to Cbor.array(certKeyItems),
            5L to origin?.let { Cbor.text(it) },
        )
    }

    companion object {
        const val TYPE = "cardano-sign-request"

        fun fromCbor(c: Cbor): CardanoSignRequest {
            val m = c.untagOptional(Tags.CARDANO_SIGN_REQUEST).asMap()
            val requestId = RequestId.read(m[1L]!!)
            val tx = m[2L]!!.asBytes()
            // Without key 3 the UTXO list is empty.
            val utxos = (m[3L]?.asArray() ?: emptyList()).map { CardanoUtxo.fromCbor(it) }
            // Without key 4 the cert key list is empty.
            val certKeys = (m[4L]?.asArray() ?: emptyList()).map { CardanoCertKey.fromCbor(it) }
            val origin = m[5L]?.asText()
            // Because origin is passed explicitly, a missing key 5 reads back as null, not the
            // "TELRPC" default.
            return CardanoSignRequest(requestId, tx, utxos, certKeys, origin = origin)
        }
    }
}
