package network.minutes.hardline.hw.qr.ada

import java.math.BigInteger
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.qr.util.Crypto

/**
 * An extended Ed25519 public key: the point, the chain code, and optionally the derivation path
 * that reaches it.
 *
 * A soft child is derived as
 *
 *   Zl = HMAC512(cc, 0x02 | pub | index_le)      kL = 8 * Zl[0..28]   (the left 224 bits, little-endian)
 *   cc' = HMAC512(cc, 0x03 | pub | index_le)[32..64]
 *   child_pub = pub + kL * B
 *
 * The ×8, the 0x02/0x03 prefixes, and the little-endian index are what separate this from BIP-32
 * secp256k1 derivation.
 */
class Ed25519ExtendedPublicKey(val key: ByteArray, val chainCode: ByteArray, val path: HdPath?) {

    init {
        // Checking here lets child() decode the key with !!.
        require(key.size == 32 && Ed25519Point.decode(key) != null) { "not a valid Ed25519 public key" }
        require(chainCode.size == 32) { "chain code must be 32 bytes" }
    }

    /** The index is little-endian in the HMAC; a hardened index cannot be derived from a public key. */
    fun child(index: Long): Ed25519ExtendedPublicKey {
        // Bit 31 marks a hardened index, which needs the private key. Soft indices run from 0 to
        // 2^31 - 1.
        require(index in 0L until (1L shl 31)) { "cannot derive a hardened child from a public key" }
        // The index is written low byte first, so index 1 becomes 01 00 00 00.
        val index4 = byteArrayOf(index.toByte(), (index ushr 8).toByte(), (index ushr 16).toByte(), (index ushr 24).toByte())
        val zl = Crypto.hmacSha512(chainCode, byteArrayOf(0x02) + key + index4)
        // kL = 8 * (zl[0..28] read little-endian)
        val kl = BigInteger(1, zl.copyOfRange(0, 28).reversedArray()).shiftLeft(3)
        // child_pub = pub + kL·B.
        val newKey = Ed25519Point.add(Ed25519Point.decode(key)!!, Ed25519Point.mulBase(kl))
        // Only the right half of the 0x03 HMAC is used; its left half is dropped.
        val newChainCode = Crypto.hmacSha512(chainCode, byteArrayOf(0x03) + key + index4).copyOfRange(32, 64)
        return Ed25519ExtendedPublicKey(Ed25519Point.encode(newKey), newChainCode, path?.child(index))
    }

    /**
     * Derives the key at [target], or null when this key has no path, [target] does not lie below
     * this key's path, or a step below it is hardened.
     */
    fun deriveTo(target: HdPath): Ed25519ExtendedPublicKey? {
        val path = path ?: return null                                  // no path: nothing to derive from
        if (target.depth < path.depth) return null                      // cannot derive upward
        for (i in 0 until path.depth) {
            if (target.indices[i] != path.indices[i]) return null       // not below this key
        }
        // only soft steps can be derived from a public key
        val below = target.indices.copyOfRange(path.depth, target.depth)
        // Bit 31 set means hardened.
        if (below.any { it and (1L shl 31) != 0L }) return null
        // Steps are applied in order from this key. When target equals path, below is empty and
        // this key itself is returned.
        return below.fold(this) { k, i -> k.child(i) }
    }
}
