/*
 * Pairs a key hash with its derivation path, stored as CBOR map keys 1 and 2.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor

class CardanoCertKey(val keyHash: ByteArray, val keyPath: CryptoKeypath) {
    fun toCbor(): Cbor = Cbor.intMap(
        1L to Cbor.bytes(keyHash),
        2L to keyPath.tagged(),
    )

    companion object {
        fun fromCbor(c: Cbor): CardanoCertKey {
            val m = c.untagOptional(Tags.CARDANO_CERT_KEY).asMap()
            // Both keys must be present; a missing one makes !! throw NullPointerException rather
            // than CborException.
            return CardanoCertKey(m[1L]!!.asBytes(), CryptoKeypath.fromCbor(m[2L]!!))
        }
    }
}
