/*
 * Holds a compressed secp256k1 public key and its 32-byte chain code, and derives non-hardened
 * children from them. parse reads a 78-byte base58check payload, child computes one level with
 * HMAC-SHA512 and point addition, and derive folds child along a path, each step returning a new
 * instance.
 */
package network.minutes.hardline.hw.bitbox02.util

import java.math.BigInteger

/**
 * Public-key BIP-32 derivation from an extended public key.
 */
class ExtendedPublicKey(val publicKey: ByteArray, val chainCode: ByteArray) {
    init {
        require(publicKey.size == 33 && chainCode.size == 32)
    }

    /** CKDpub for a non-hardened index. */
    fun child(index: Long): ExtendedPublicKey {
        require(index in 0L until (1L shl 31)) {
            "public derivation cannot do hardened levels"
        }
        // The 33-byte key is followed by the index as four big-endian bytes, so index 1 appends 00
        // 00 00 01.
        val data = publicKey + byteArrayOf(
            (index ushr 24).toByte(), (index ushr 16).toByte(),
            (index ushr 8).toByte(), index.toByte(),
        )
        val i = Crypto.hmacSha512(chainCode, data)
        // The left 32 bytes become the scalar tweak, and the right 32 become the child chain code.
        val il = BigInteger(1, i.copyOf(32))
        require(il < Crypto.N) { "invalid child (probability 2^-127)" }
        val child = Crypto.G.multiply(il).add(Crypto.decodePoint(publicKey)).normalize()
        require(!child.isInfinity) { "invalid child" }
        return ExtendedPublicKey(child.getEncoded(true), i.copyOfRange(32, 64))
    }

    fun derive(vararg indices: Long): ExtendedPublicKey = indices.fold(this) { k, i -> k.child(i) }

    override fun toString(): String = "ExtendedPublicKey(${Hex.enc(publicKey)})"

    companion object {
        /** Parse a base58check-encoded extended public key. */
        fun parse(s: String): ExtendedPublicKey {
            val d = Base58.decodeCheck(s)
            require(d.size == 78) { "extended key must be 78 bytes" }
            // Bytes 13..44 hold the chain code and bytes 45..77 hold the key.
            val pk = d.copyOfRange(45, 78)
            require(pk[0] == 0x02.toByte() || pk[0] == 0x03.toByte()) {
                "not a public extended key"
            }
            // Reject pubkeys not on the curve at parse time.
            Crypto.decodePoint(pk)
            return ExtendedPublicKey(pk, d.copyOfRange(13, 45))
        }
    }
}
