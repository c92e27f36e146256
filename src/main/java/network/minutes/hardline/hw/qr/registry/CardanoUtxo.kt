package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor

/**
 * A UTXO referenced by a [CardanoSignRequest] — a map with CBOR tag 2201:
 * `{1: transaction hash, 2: index, 3: amount in lovelace (decimal text), 4: key path (crypto-keypath),
 * 5: address (text)}`.
 */
class CardanoUtxo(
    val txHash: ByteArray,
    val index: Long,
    val amountLovelace: Long,
    val keyPath: CryptoKeypath,
    val address: String,
) {
    /**
     * The amount is written as decimal text, so 1500000 lovelace becomes "1500000".
     */
    fun toCbor(): Cbor = Cbor.intMap(
        1L to Cbor.bytes(txHash),
        2L to Cbor.uint(index),
        3L to Cbor.text(amountLovelace.toString()),
        4L to keyPath.tagged(),
        5L to Cbor.text(address),
    )

    companion object {
        fun fromCbor(c: Cbor): CardanoUtxo {
            val m = c.untagOptional(Tags.CARDANO_UTXO).asMap()
            // Every key is required, and a missing one fails at the !!. An amount that is not
            // decimal text or exceeds Long throws NumberFormatException in toLong.
            return CardanoUtxo(
                txHash = m[1L]!!.asBytes(),
                index = m[2L]!!.asLong(),
                amountLovelace = m[3L]!!.asText().toLong(),
                keyPath = CryptoKeypath.fromCbor(m[4L]!!),
                address = m[5L]!!.asText(),
            )
        }
    }
}
