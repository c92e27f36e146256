package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor

/**
 * Coin / network selector: a map with optional entries `1: coin type` and `2: network`, each left out
 * when 0 and read back as 0 when missing.
 */
class CryptoCoinInfo(
    val type: Long = 0,
    val network: Long = 0,
) {
    /**
     * Zero is the default for both fields, so it is left out and fromCbor reads it back as 0.
     */
    fun toCbor(): Cbor = Cbor.intMap(
        1L to if (type != 0L) Cbor.uint(type) else null,
        2L to if (network != 0L) Cbor.uint(network) else null,
    )

    companion object {
        fun fromCbor(c: Cbor): CryptoCoinInfo {
            // Either tag 305 or 40305 is accepted.
            val m = c.untagOptional(Tags.COIN_INFO, Tags.COIN_INFO_V2).asMap()
            return CryptoCoinInfo(
                type = m[1L]?.asLong() ?: 0L,
                network = m[2L]?.asLong() ?: 0L,
            )
        }
    }
}
