package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor

/**
 * crypto-psbt: raw PSBT bytes, optionally tagged #6.310 when read.
 */
object CryptoPsbt {
    const val TYPE = "crypto-psbt"

    /**
     * Accepts bare or 310-tagged bytes, while toCbor writes the bytes untagged.
     */
    fun fromCbor(c: Cbor): ByteArray? = c.untagOptional(Tags.PSBT).asBytes()

    fun toCbor(psbt: ByteArray): Cbor = Cbor.bytes(psbt)
}
