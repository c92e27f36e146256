package network.minutes.hardline.hw.qr.btc

import java.math.BigInteger

import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.qr.util.Base58
import network.minutes.hardline.hw.qr.util.Crypto

/**
 * A compressed secp256k1 public key plus BIP32 chain code (an extended public key).
 *
 * Public side only: [derive] follows NON-hardened indices only, since a hardened derivation
 * needs the private key; a hardened request fails in [child] / [deriveTo].
 */
public class ExtendedPublicKey(
    public val key: ByteArray,
    public val chainCode: ByteArray,
    /** The derivation this key is AT, when known. */
    public val path: HdPath?,
) {
    init {
        require(key.size == 33 && Crypto.isValidPoint(key)) { "not a valid compressed secp256k1 key" }
        require(chainCode.size == 32) { "chain code must be 32 bytes" }
    }

    /**
     * BIP32 non-hardened CKDpub.
     * @throws IllegalArgumentException for a hardened index or the invalid-child edge cases
     */
    public fun child(index: Long): ExtendedPublicKey {
        require(index in 0 until 0x80000000L) {
            "cannot derive a hardened child from a public key"
        }
        // ser32 of the index, big-endian: index 1 appends 00 00 00 01, and index 0x7fffffff
        // appends 7f ff ff ff.
        val data = key + ByteArray(4) { (index shr (24 - it * 8)).toByte() }
        val i = Crypto.hmacSha512(chainCode, data)
        val il = BigInteger(1, i.copyOfRange(0, 32))
        // BIP32 rejects IL >= n because the child would not be a uniformly derived scalar. The
        // probability is negligible, so callers skip to the next index.
        require(il < Crypto.n) { "invalid child (IL >= n), use the next index" }
        // Child point = IL·G + parent point. normalize() makes the coordinates affine so that
        // getEncoded(true) yields the 33-byte compressed form.
        val point = Crypto.g.multiply(il).add(Crypto.decodePoint(key)).normalize()
        require(!point.isInfinity) { "invalid child (point at infinity), use the next index" }
        return ExtendedPublicKey(
            key = point.getEncoded(true),
            chainCode = i.copyOfRange(32, 64),
            path = path?.child(index),
        )
    }

    /** @throws IllegalArgumentException on a hardened index (see [child]) */
    public fun derive(relative: List<Long>): ExtendedPublicKey =
        relative.fold(this) { xpub, index -> xpub.child(index) }

    /**
     * Derive from THIS key (which must be at a recorded [path]) to [target]. Returns null when
     * [target] is not a non-hardened descendant of [path], or when [path] is unknown.
     */
    public fun deriveTo(target: HdPath): ExtendedPublicKey? {
        val at = path ?: return null
        if (target.depth < at.depth) return null
        // Every index of the recorded path must reappear as the target's prefix. Otherwise target
        // lies on another branch.
        if ((0 until at.depth).any { target.indices[it] != at.indices[it] }) return null
        val suffix = target.indices.copyOfRange(at.depth, target.depth).toList()
        // Any remaining step with the hardened bit (2^31) set needs the private key, so the result
        // is null rather than a throw from [child].
        if (suffix.any { it and 0x80000000L != 0L }) return null
        return derive(suffix)
    }

    /** First four bytes of HASH160(key), big-endian. */
    public val fingerprint: Long
        get() {
            val h = Crypto.hash160(key)
            // Masking with 0xff stops negative bytes from sign-extending into the higher bits. A
            // first byte of 0x9a gives 0x9a000000, not a negative value.
            return ((h[0].toLong() and 0xffL) shl 24) or ((h[1].toLong() and 0xffL) shl 16) or
                ((h[2].toLong() and 0xffL) shl 8) or (h[3].toLong() and 0xffL)
        }

    public companion object {
        /**
         * Decode a base58check extended key (xpub / ypub / zpub / tpub / upub / vpub — all
         * share the BIP32 layout).
         * @throws IllegalArgumentException if it is not a PUBLIC extended key or malformed
         */
        public fun fromBase58(s: String, path: HdPath?): ExtendedPublicKey {
            // After checksum removal the layout is version 4, depth 1, parent fingerprint 4, child
            // number 4, chain code 32 (13..45), key 33 (45..78).
            val b = Base58.btc.decodeCheck(s.trim())
            require(b.size == 78) { "extended key must be 78 bytes" }
            // depth, parent fingerprint, child number: accepted, not validated
            require(b[45] == 0x02.toByte() || b[45] == 0x03.toByte()) {
                "not an extended PUBLIC key"
            }
            return ExtendedPublicKey(
                key = b.copyOfRange(45, 78),
                chainCode = b.copyOfRange(13, 45),
                path = path,
            )
        }
    }
}
