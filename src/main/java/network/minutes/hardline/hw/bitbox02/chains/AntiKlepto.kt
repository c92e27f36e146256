package network.minutes.hardline.hw.bitbox02.chains

import java.math.BigInteger
import java.security.SecureRandom

import network.minutes.hardline.hw.bitbox02.util.Crypto

/**
 * Anti-klepto: checks that the device's signing nonce includes randomness chosen by the host, so
 * a compromised device cannot leak its key through nonces it picked itself.
 *
 * The host sends a commitment to its nonce, the device answers with its signer commitment, and
 * after the host reveals the nonce the signature's r must equal the x-coordinate of the
 * commitment point tweaked by the tagged hash of that point and the host nonce.
 */
internal object AntiKlepto {

    /**
     * One generator is shared, so each call draws fresh bytes from the same source.
     */
    private val rnd = SecureRandom()

    /** Commitment the host sends to seed the device's nonce. */
    fun hostCommit(hostNonce: ByteArray): ByteArray = Crypto.taggedSha256("s2c/ecdsa/data", hostNonce)

    /**
     * A new 32-byte nonce is made for each signing request, and the same bytes must be passed to
     * both hostCommit and verify.
     */
    fun hostNonce(): ByteArray = ByteArray(32).also { rnd.nextBytes(it) }

    /**
     * Verifies the signature came from the nonce we committed to. `signerCommitment` is the
     * encoded point the device returned; `r` the signature's r component; `hostNonce` the
     * 32 random bytes we sent.
     */
    fun verify(hostNonce: ByteArray, signerCommitment: ByteArray, r: BigInteger): Boolean {
        return try {
            val point = Crypto.decodePoint(signerCommitment)
            // The hash is always taken over the 33-byte compressed form, whatever encoding the
            // device sent.
            val pointCompressed = point.getEncoded(true)
            val sha = Crypto.taggedSha256("s2c/ecdsa/point", pointCompressed + hostNonce)
            val digest = BigInteger(1, sha)
            // The digest must be a valid scalar below n, so out-of-range values fail instead of
            // being reduced.
            if (digest >= Crypto.N) return false

            val expected = point.add(Crypto.G.multiply(digest)).normalize()
            // The point at infinity has no x-coordinate to compare with r.
            if (expected.isInfinity) return false
            expected.affineXCoord.toBigInteger() == r
        } catch (e: Exception) {
            // A commitment that does not decode to a curve point counts as a failed check.
            false
        }
    }
}
