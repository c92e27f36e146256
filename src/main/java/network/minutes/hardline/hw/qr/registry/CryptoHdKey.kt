package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/**
 * crypto-hdkey: an HD key.
 *
 *   crypto-hdkey = {
 *     ? 1: is-master       : bool
 *     ? 2: is-private      : bool                  ; private keys are rejected
 *     ? 3: key-data        : bytes                 ; 33 or 32
 *     ? 4: chain-code      : bytes                 ; 32
 *     ? 5: use-info        : #6.305(coin-info)
 *     ? 6: origin          : #6.304(keypath)
 *     ? 7: children        : #6.304(keypath)
 *     ? 8: parent-fingerprint : uint
 *     ? 9: name            : text
 *     ?10: note            : text
 *   }
 *
 * Nested inside crypto-output and crypto-multi-accounts.
 */
class CryptoHdKey(
    val keyData: ByteArray,
    val chainCode: ByteArray? = null,
    val useInfo: CryptoCoinInfo? = null,
    val origin: CryptoKeypath? = null,
    val children: CryptoKeypath? = null,
    val parentFingerprint: Long? = null,
    val name: String? = null,
    val note: String? = null,
    val isMaster: Boolean = false,
) {
    /**
     * fromCbor checks the same sizes first, so bad input fails there with CborException rather
     * than here.
     */
    init {
        require(keyData.size == 33 || keyData.size == 32) { "hdkey key-data must be 33 or 32 bytes" }
        require(chainCode == null || chainCode.size == 32) { "hdkey chain-code must be 32 bytes" }
    }

    /** The origin path as an HdPath, when it is a concrete one. */
    val path: HdPath? get() = origin?.toHdPath()

    /** Whether the key data is 33 bytes (compressed secp256k1). */
    val isSecp256k1: Boolean get() = keyData.size == 33

    /** Wrapped in #6.303 ready to nest (outputs, multi-accounts). */
    fun tagged(): Cbor = Cbor.tag(Tags.HDKEY, toCbor())

    fun toCbor(): Cbor {
        val entries = mutableListOf<Pair<Long, Cbor?>>()
        // is-master is written only when true, because an absent key reads back as false. Key 2
        // (is-private) is never written.
        entries += 1L to (if (isMaster) Cbor.bool(true) else null)
        entries += 3L to Cbor.bytes(keyData)
        entries += 4L to chainCode?.let(Cbor::bytes)
        entries += 5L to useInfo?.let { Cbor.tag(Tags.COIN_INFO, it.toCbor()) }
        entries += 6L to origin?.tagged()
        entries += 7L to children?.tagged()
        entries += 8L to parentFingerprint?.let(Cbor::uint)
        entries += 9L to name?.let(Cbor::text)
        entries += 10L to note?.let(Cbor::text)
        return Cbor.intMap(*entries.toTypedArray())
    }

    companion object {
        fun fromCbor(c: Cbor): CryptoHdKey {
            // The map may arrive bare or under either the 303 or the 40303 tag.
            val m = c.untagOptional(Tags.HDKEY, Tags.HDKEY_V2).asMap()
            // is-private (key 2) set to true is rejected outright
            if (m[2L]?.asBool() == true) {
                throw CborException("refusing a private key")
            }
            val keyData = m[3L]?.asBytes() ?: throw CborException("hdkey without key-data")
            // Repeats the init check so that malformed input raises CborException.
            if (keyData.size != 33 && keyData.size != 32) {
                throw CborException("hdkey key-data has ${keyData.size} bytes")
            }
            val chainCode = m[4L]?.asBytes()
            if (chainCode != null && chainCode.size != 32) throw CborException("bad chain code")
            // use-info, origin and children are decoded by their own fromCbor, so their errors
            // propagate from here.
            return CryptoHdKey(
                keyData = keyData,
                chainCode = chainCode,
                useInfo = m[5L]?.let(CryptoCoinInfo::fromCbor),
                origin = m[6L]?.let(CryptoKeypath::fromCbor),
                children = m[7L]?.let(CryptoKeypath::fromCbor),
                parentFingerprint = m[8L]?.asLong(),
                name = m[9L]?.asText(),
                note = m[10L]?.asText(),
                isMaster = m[1L]?.asBool() ?: false,
            )
        }
    }
}
