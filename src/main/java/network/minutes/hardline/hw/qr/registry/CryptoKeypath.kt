/*
 * Converts a derivation path between a CBOR map, a list of path components and an HdPath. On the
 * wire each component becomes two array items, its value followed by its hardened flag, so n
 * components make a flat array of 2n items, and fromCbor reads those pairs back in the same order.
 * toHdPath and of convert between the component list and raw indices, where the 0x8000_0000 bit
 * carries the hardened flag.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/**
 * crypto-keypath: a derivation path as a flat list of components.
 *
 *   crypto-keypath = {
 *     1: components         : [* path-component]
 *     2: source-fingerprint : uint32
 *     3: depth              : uint
 *   }
 */
class CryptoKeypath(
    val components: List<PathComponent>,
    val sourceFingerprint: Long? = null,
    val depth: Int? = null,
) {
    fun tagged(): Cbor = Cbor.tag(Tags.KEYPATH, toCbor())

    fun toCbor(): Cbor {
        val items = mutableListOf<Cbor>()
        for (component in components) {
            // Each component emits its value as a uint for Index, an empty array for Wildcard or a
            // two-item array for Range, so [Index(44, true), Wildcard(false)] encodes as [44,
            // true, [], false].
            when (component) {
                is PathComponent.Index -> items += Cbor.uint(component.index)
                is PathComponent.Wildcard -> items += Cbor.array()
                is PathComponent.Range ->
                    items += Cbor.array(Cbor.uint(component.low), Cbor.uint(component.high))
            }
            // The hardened flag always follows its value, whatever the component kind, which keeps
            // the pairing that fromCbor expects.
            items += Cbor.bool(component.hardened)
        }
        return Cbor.intMap(
            1L to Cbor.array(items),
            2L to sourceFingerprint?.let(Cbor::uint),
            3L to depth?.let(Cbor::uint),
        )
    }

    /** The path as an HdPath; null when it is empty or holds a wildcard or range. */
    fun toHdPath(): HdPath? {
        // An empty component list yields null rather than an HdPath with no steps.
        if (components.isEmpty()) return null
        val indices = LongArray(components.size)
        for ((i, component) in components.withIndex()) {
            // A single Wildcard or Range anywhere in the list makes the whole conversion null.
            if (component !is PathComponent.Index) return null
            // Index(84, true) becomes 84 or 0x8000_0000 = 0x8000_0054, while Index(0, false) stays
            // 0.
            indices[i] =
                if (component.hardened) component.index or 0x8000_0000L
                else component.index
        }
        return HdPath(indices)
    }

    override fun toString(): String = "m/" + components.joinToString("/")

    companion object {
        fun fromCbor(c0: Cbor): CryptoKeypath {
            val m = c0.untagOptional(Tags.KEYPATH, Tags.KEYPATH_V2).asMap()
            val raw = m[1L]?.asArray() ?: throw CborException("keypath without components")
            // An odd count would leave a value without its flag, and the loop below reads raw[i +
            // 1], so odd arrays are rejected first.
            if (raw.size % 2 != 0) throw CborException("keypath components not in pairs")
            val components = buildList {
                for (i in raw.indices step 2) {
                    val hardened = raw[i + 1].asBool()
                    add(
                        when (val value = raw[i]) {
                            is Cbor.UInt -> PathComponent.Index(value.asLong(), hardened)
                            is Cbor.Array -> when (value.items.size) {
                                // Only arrays of size 0 (wildcard) or 2 (low, high) are accepted
                                // as non-index values, and any other size or item type throws.
                                0 -> PathComponent.Wildcard(hardened)
                                2 -> PathComponent.Range(
                                    value.items[0].asLong(),
                                    value.items[1].asLong(),
                                    hardened,
                                )
                                else -> throw CborException("bad keypath component")
                            }
                            else -> throw CborException("bad keypath component")
                        },
                    )
                }
            }
            return CryptoKeypath(
                components = components,
                sourceFingerprint = m[2L]?.let {
                    val fp = it.asLong()
                    // The fingerprint must fit in an unsigned 32-bit value, so a negative value or
                    // one above 0xFFFF_FFFF is refused.
                    if (fp !in 0..0xFFFF_FFFFL) throw CborException("bad fingerprint")
                    fp
                },
                depth = m[3L]?.asInt(),
            )
        }

        /** Keypath with one Index component per path step, hardened bit split off. */
        fun of(path: HdPath, sourceFingerprint: Long?, depth: Int? = null) =
            CryptoKeypath(
                components = path.indices.map { raw ->
                    PathComponent.Index(raw and 0x7FFF_FFFF, raw and 0x8000_0000L != 0L)
                },
                sourceFingerprint = sourceFingerprint,
                depth = depth,
            )
    }
}
