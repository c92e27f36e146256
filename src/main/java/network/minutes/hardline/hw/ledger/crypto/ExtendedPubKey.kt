package network.minutes.hardline.hw.ledger.crypto

import network.minutes.hardline.hw.ledger.util.Bytes

/**
 * A BIP-32 extended public key (`xpub`/`tpub`).
 */
class ExtendedPubKey(
    val version: ByteArray,
    val depth: Int,
    val parentFingerprint: ByteArray,
    val childNumber: Long,
    val chainCode: ByteArray,
    /** 33-byte compressed public key. */
    val pubKey: ByteArray,
) {
    /** Derive a non-hardened child. */
    fun derive(index: Long): ExtendedPubKey {
        val (childPub, chain) = Secp256k1.ckdPub(pubKey, chainCode, index)
        // The child's parent fingerprint is the first 4 bytes of HASH160 of this key.
        return ExtendedPubKey(version, depth + 1, Hashes.hash160(pubKey).copyOfRange(0, 4), index, chain, childPub)
    }

    /**
     * Indices are applied left to right, and an empty path returns this key.
     */
    fun derive(vararg path: Long): ExtendedPubKey = path.fold(this) { k, i -> k.derive(i) }

    fun serialize(): String {
        // The 78-byte layout is version 4, depth 1, fingerprint 4, child number 4, chain code 32,
        // key 33.
        val payload = version + byteArrayOf(depth.toByte()) + parentFingerprint +
            Bytes.be32(childNumber) + chainCode + pubKey
        return Base58.btc.checkEncode(payload)
    }

    companion object {
        /** Build a master-only xpub (depth 0) from a public key and chain code. */
        fun of(pub: ByteArray, chainCode: ByteArray, version: ByteArray = byteArrayOf(0x04, 0x88.toByte(), 0xb2.toByte(), 0x1e)): ExtendedPubKey =
            ExtendedPubKey(version, 0, ByteArray(4), 0, chainCode, Secp256k1.compress(pub))

        /** Parse a base58check xpub-family string (checks length + that it's not a priv key). */
        fun parse(s: String): ExtendedPubKey {
            val raw = Base58.btc.checkDecode(s)
            // checkDecode has already removed the 4-byte checksum, so 78 payload bytes remain.
            require(raw.size == 78) { "bad extended key length" }
            // A compressed public key starts with 0x02 or 0x03 at offset 45, while a private key
            // has 0x00 there.
            require(raw[45] == 0x02.toByte() || raw[45] == 0x03.toByte()) { "not a public key" }
            // The child number is read big-endian into a Long, so hardened indices of 2^31 and up
            // stay positive.
            return ExtendedPubKey(
                version = raw.copyOfRange(0, 4),
                depth = raw[4].toInt() and 0xff,
                parentFingerprint = raw.copyOfRange(5, 9),
                childNumber = raw.copyOfRange(9, 13).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) },
                chainCode = raw.copyOfRange(13, 45),
                pubKey = raw.copyOfRange(45, 78)
            )
        }
    }
}
