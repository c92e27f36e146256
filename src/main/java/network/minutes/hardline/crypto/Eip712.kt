/*
 * Builds EIP-712 typed-data digests for signing. Domain separators and struct hashes are each the
 * Keccak-256 of a type hash followed by 32-byte words, and digest joins the two under the 0x19
 * 0x01 prefix. Addresses are widened to a word by addr32 and integers by u256 before hashing.
 * permitDigest chains domainSeparator and permitStructHash, while transferWithAuthDigest rebuilds
 * the same domain encoding inline with a fixed name and version. hl1Nonce derives a 32-byte hash
 * from an address and a counter.
 */
package network.minutes.hardline.crypto

import java.math.BigInteger

object Eip712 {

    /**
     * Prepends 12 zero bytes, which yields a 32-byte word only when a is a 20-byte address; the
     * length is not checked.
     */
    private fun addr32(a: ByteArray): ByteArray = ByteArray(12) + a

    private fun u256(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        // toByteArray can add a leading sign byte, so 2^255 comes back as 33 bytes, and keeping
        // the last 32 bytes drops it; wider values keep only their low 256 bits.
        val stripped = if (b.size > 32) b.copyOfRange(b.size - 32, b.size) else b
        // Left-pads with zeros, so the value 1 becomes 31 zero bytes followed by 0x01.
        return ByteArray(32 - stripped.size) + stripped
    }

    /** Typed-data message digest: `keccak256(0x19 0x01 || domainSeparator || structHash)`. */
    fun digest(domainSeparator: ByteArray, structHash: ByteArray): ByteArray =
        Keccak.k256(byteArrayOf(0x19, 0x01) + domainSeparator + structHash)

    /** `EIP712Domain(string name, string version, uint256 chainId, address verifyingContract)`. */
    fun domainSeparator(name: String, version: String, chainId: Long, verifyingContract: ByteArray): ByteArray {
        // String members are hashed from their UTF-8 bytes, the default charset of Kotlin's
        // toByteArray.
        val typeHash = Keccak.k256("EIP712Domain(string name,string version,uint256 chainId,address verifyingContract)".toByteArray())
        val enc = typeHash +
            Keccak.k256(name.toByteArray()) +
            Keccak.k256(version.toByteArray()) +
            u256(BigInteger.valueOf(chainId)) +
            addr32(verifyingContract)
        return Keccak.k256(enc)
    }

    /** `keccak256(from || uint32_be(counter))`. */
    fun hl1Nonce(from: ByteArray, counter: Int): ByteArray {
        // Packs the counter big-endian, so 258 becomes the bytes 00 00 01 02; ushr keeps the bit
        // pattern of a negative counter unchanged.
        val ctr = byteArrayOf((counter ushr 24).toByte(), (counter ushr 16).toByte(), (counter ushr 8).toByte(), counter.toByte())
        return Keccak.k256(byteArrayOf() + from + ctr)
    }

    /** A full EIP-2612 `permit`: struct-hash then the typed-data digest. */
    fun permitDigest(
        name: String, version: String, chainId: Long, token: ByteArray,
        owner: ByteArray, spender: ByteArray, value: BigInteger, nonce: BigInteger, deadline: BigInteger,
    ): ByteArray = digest(
        domainSeparator(name, version, chainId, token),
        permitStructHash(owner, spender, value, nonce, deadline),
    )

    /** `Permit(address owner, address spender, uint256 value, uint256 nonce, uint256 deadline)`. */
    fun permitStructHash(owner: ByteArray, spender: ByteArray, value: BigInteger, nonce: BigInteger, deadline: BigInteger): ByteArray {
        val typeHash = Keccak.k256(
            "Permit(address owner,address spender,uint256 value,uint256 nonce,uint256 deadline)".toByteArray()
        )
        val enc = typeHash +
            addr32(owner) + addr32(spender) +
            u256(value) + u256(nonce) + u256(deadline)
        return Keccak.k256(enc)
    }

    /**
     * EIP-3009 `TransferWithAuthorization` digest. The domain is
     * `(name="USD Coin", version="2", chainId, verifyingContract=usdc)`; [nonce] is the bytes32 authorization nonce.
     */
    fun transferWithAuthDigest(
        chainId: Long, usdc: ByteArray,
        from: ByteArray, to: ByteArray, value: BigInteger, validAfter: BigInteger, validBefore: BigInteger,
        nonce: ByteArray,
    ): ByteArray {
        val domainSep = Keccak.k256(
            Keccak.k256("EIP712Domain(string name,string version,uint256 chainId,address verifyingContract)".toByteArray()) +
                Keccak.k256("USD Coin".toByteArray()) + Keccak.k256("2".toByteArray()) +
                u256(BigInteger.valueOf(chainId)) + addr32(usdc)
        )
        val typeHash = Keccak.k256(
            "TransferWithAuthorization(address from,address to,uint256 value,uint256 validAfter,uint256 validBefore,bytes32 nonce)".toByteArray()
        )
        // The nonce is appended as given, so it fills exactly one word only when it is 32 bytes
        // long.
        val structHash = Keccak.k256(
            typeHash + addr32(from) + addr32(to) + u256(value) + u256(validAfter) + u256(validBefore) + nonce
        )
        return Keccak.k256(byteArrayOf(0x19, 0x01) + domainSep + structHash)
    }
}
