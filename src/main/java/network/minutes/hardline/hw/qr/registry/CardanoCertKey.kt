package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor

class CardanoCertKey(val keyHash: ByteArray, val keyPath: CryptoKeypath) {
    fun toCbor(): Cbor = Cbor.intMap(
        1L to Cbor.bytes(keyHash),
        2L to keyPath.tagged(),
    )
}
