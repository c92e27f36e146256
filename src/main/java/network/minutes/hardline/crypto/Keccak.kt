package network.minutes.hardline.crypto

import org.bouncycastle.crypto.digests.KeccakDigest

/** Original (pre-NIST) Keccak-256 — what the EVM uses (NOT NIST SHA3-256), via BouncyCastle [KeccakDigest]. */
object Keccak {
    fun k256(data: ByteArray): ByteArray {
        val digest = KeccakDigest(256)
        digest.update(data, 0, data.size)
        val out = ByteArray(32)
        digest.doFinal(out, 0)
        return out
    }
}
