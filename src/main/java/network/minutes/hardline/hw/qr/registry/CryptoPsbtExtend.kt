/*
 * Holds a PSBT plus an optional coin type and maps it to and from a CBOR map keyed 1 for the PSBT
 * and 2 for the coin type.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

class CryptoPsbtExtend(
    val psbt: ByteArray,
    /** SLIP-0044 coin type of the PSBT's network. */
    val coinId: Long?,
) {
    fun toCbor(): Cbor = Cbor.intMap(1L to Cbor.bytes(psbt), 2L to coinId?.let { Cbor.uint(it) })

    companion object {
        const val TYPE = "crypto-psbt-extend"
        /** SLIP-44 coin types carried in [coinId]. */
        const val LITECOIN = 2L
        const val DOGECOIN = 3L

        fun fromCbor(c: Cbor): CryptoPsbtExtend {
            // A missing key 1 throws CborException, while an absent key 2 leaves coinId null.
            val m = c.untagOptional(Tags.PSBT_EXTEND).asMap()
            return CryptoPsbtExtend(
                m[1L]?.asBytes() ?: throw CborException("psbt-extend without psbt"),
                m[2L]?.asLong(),
            )
        }
    }
}
