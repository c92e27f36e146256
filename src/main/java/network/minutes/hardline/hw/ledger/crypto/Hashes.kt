/*
 * Wraps the hash functions used by the address and signing code. SHA-256 and SHA-512 come from the
 * JDK MessageDigest, and RIPEMD-160, Keccak-256 and BLAKE2b come from Bouncy Castle, with each
 * call returning a new byte array.
 */
package network.minutes.hardline.hw.ledger.crypto

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest

/** Hash primitives used across the address and signing paths. */
object Hashes {
    fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    /** Bitcoin's HASH256. */
    fun dsha256(data: ByteArray): ByteArray = sha256(sha256(data))

    fun ripemd160(data: ByteArray): ByteArray {
        val d = RIPEMD160Digest()
        d.update(data, 0, data.size)
        // Bouncy Castle digests write into a buffer supplied by the caller, so each wrapper
        // allocates a buffer of the digest's size and fills it with doFinal.
        return ByteArray(20).also { d.doFinal(it, 0) }
    }

    /** Bitcoin's HASH160. */
    fun hash160(data: ByteArray): ByteArray = ripemd160(sha256(data))

    fun keccak256(data: ByteArray): ByteArray {
        val d = KeccakDigest(256)
        d.update(data, 0, data.size)
        return ByteArray(32).also { d.doFinal(it, 0) }
    }

    /** BLAKE2b producing a digest of [bits] bits. */
    fun blake2b(data: ByteArray, bits: Int): ByteArray {
        val d = Blake2bDigest(bits)
        d.update(data, 0, data.size)
        // The output buffer is bits / 8 bytes long, so for example 256 bits gives a 32-byte
        // digest.
        return ByteArray(bits / 8).also { d.doFinal(it, 0) }
    }

    /** First half of SHA-512. */
    @Throws(NoSuchAlgorithmException::class)
    fun sha512Half(data: ByteArray): ByteArray =
        java.security.MessageDigest.getInstance("SHA-512").digest(data).copyOfRange(0, 32)
}
