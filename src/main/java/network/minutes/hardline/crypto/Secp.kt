package network.minutes.hardline.crypto

import java.math.BigInteger
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.math.ec.ECPoint

/**
 * secp256k1 key derivation and recoverable ECDSA, built directly on BouncyCastle. Signatures are
 * normalized to low-S, and the recovery id is chosen by recovering the Ethereum address and
 * picking the id that round-trips to the signer's own address.
 */
object Secp {

    private val params = SECNamedCurves.getByName("secp256k1")
    val domain = ECDomainParameters(params.curve, params.g, params.n, params.h)
    val halfN: BigInteger = domain.n.shiftRight(1)

    /** The 20-byte Ethereum address for [priv]. */
    fun ethAddress(priv: BigInteger): ByteArray {
        val uncompressed = pubUncompressed(priv) // 65 bytes: 04 || X || Y
        val xy = uncompressed.copyOfRange(1, 65)
        // The address is the last 20 of the 32 Keccak-256 bytes over X || Y.
        return Keccak.k256(xy).copyOfRange(12, 32)
    }

    /**
     * Zero is rejected; s equal to halfN still counts as low.
     */
    fun isLowS(s: BigInteger): Boolean = s.signum() > 0 && s <= halfN

    /**
     * Parses a DER ECDSA signature `30 <len> 02 <rlen> <r> 02 <slen> <s>` into (r, s)
     * BigIntegers, or null if it isn't exactly such a sequence (trailing bytes are rejected).
     */
    fun parseDer(der: ByteArray): Pair<BigInteger, BigInteger>? = try {
        // 8 bytes is the shortest form (one-byte r and s); 72 is the longest (two 33-byte integers
        // plus headers). The length byte must equal the rest of the buffer, so only short-form
        // lengths pass.
        require(der.size >= 8 && der.size < 73 && der[0] == 0x30.toByte() && (der[1].toInt() and 0xFF) == der.size - 2)
        var i = 2
        fun readInt(): BigInteger {
            require(der[i] == 0x02.toByte())
            val len = der[i + 1].toInt() and 0xFF
            // 33 allows a 0x00 pad before a 32-byte value whose top bit is set.
            require(len in 1..33 && i + 2 + len <= der.size)
            // Read as unsigned, so a high first byte never yields a negative value.
            val v = BigInteger(1, der.copyOfRange(i + 2, i + 2 + len))
            i += 2 + len
            return v
        }
        val r = readInt()
        val s = readInt()
        require(i == der.size)
        Pair(r, s)
    } catch (e: Exception) {
        null
    }

    /** Compressed (33-byte) secp256k1 public key for [priv]. */
    fun pubCompressed(priv: BigInteger): ByteArray = pubPoint(priv).getEncoded(true)

    /** The public point Q = priv*G. */
    fun pubPoint(priv: BigInteger): ECPoint = domain.g.multiply(priv).normalize()

    /** Uncompressed public point Q = priv*G as 65 bytes: 04 || X || Y. */
    fun pubUncompressed(priv: BigInteger): ByteArray = pubPoint(priv).getEncoded(false)

    /**
     * secp256k1 ECDSA recoverable signature over a 32-byte [digest], normalized to low-S and
     * paired with the recovery id determined empirically against [priv]'s address.
     */
    fun sign(digest: ByteArray, priv: BigInteger): Sig {
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest())) // deterministic RFC 6979
        signer.init(true, ECPrivateKeyParameters(priv, domain))
        val sigs = signer.generateSignature(digest)
        val r = sigs[0]
        var s = sigs[1]
        // Flipping s to n - s also flips which y-parity of R verifies, so the recovery id is found
        // by trial below rather than taken from the signer.
        if (s > halfN) s = domain.n - s // enforce low-S

        val targetAddr = ethAddress(priv)
        // Only x = r with either y-parity is tried; if neither recovers this key's own address,
        // the loop falls through to the throw.
        for (recId in 0..1) {
            val rec = recover(digest, r, s, recId)
            if (rec != null && rec.contentEquals(targetAddr)) {
                return Sig(r, s, recId)
            }
        }
        throw IllegalStateException("recovery id not found")
    }

    /** Recovered Ethereum address for (r,s,recId), or null if recovery fails. */
    fun recover(digest: ByteArray, r: BigInteger, s: BigInteger, recId: Int): ByteArray? {
        val n = domain.n
        val curve = params.curve
        // r must be below the field prime to be usable as an x-coordinate.
        if (r >= curve.field.characteristic) return null
        return try {
            // R = point with x = r, y-parity taken from recId.
            val prefix = if ((recId and 1) == 0) 0x02 else 0x03
            val rBytes = r.toByteArray()
            // BigInteger.toByteArray adds a leading 0x00 when the top bit is set, e.g. 33 bytes
            // for a 256-bit r, so keep the last 32; shorter values are left-padded with zeros.
            val r32 = if (rBytes.size > 32) rBytes.copyOfRange(rBytes.size - 32, rBytes.size)
                      else ByteArray(32 - rBytes.size) + rBytes
            val R = curve.decodePoint(byteArrayOf(prefix.toByte()) + r32)
            if (!R.multiply(n).isInfinity) return null                      // R must have order n
            val e = BigInteger(1, digest)
            val rInv = r.modInverse(n)
            // Q = r^-1 (s*R - e*G)
            val sR = R.multiply(s)
            val eG = domain.g.multiply(e)
            val q = sR.subtract(eG).multiply(rInv).normalize()
            Keccak.k256(q.getEncoded(false).copyOfRange(1, 65)).copyOfRange(12, 32) // skip 04
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The compressed signer pubkey (33 bytes) that recovers from (r,s,recId) over [digest], or
     * null if recovery fails.
     */
    fun recoverCompressed(digest: ByteArray, r: BigInteger, s: BigInteger, recId: Int): ByteArray? {
        val n = domain.n
        // Both r and s must lie in 1..n-1 before a point is built.
        if (r.signum() <= 0 || s.signum() <= 0 || r >= n || s >= n) return null
        return try {
            val rBytes = r.toByteArray()
            val r32 = if (rBytes.size > 32) rBytes.copyOfRange(rBytes.size - 32, rBytes.size)
                      else ByteArray(32 - rBytes.size) + rBytes
            val R = params.curve.decodePoint(byteArrayOf((0x02 + (recId and 1)).toByte()) + r32)
            if (!R.multiply(n).isInfinity) return null
            val e = BigInteger(1, digest)
            R.multiply(s).subtract(domain.g.multiply(e)).multiply(r.modInverse(n)).normalize().getEncoded(true)
        } catch (e: Exception) {
            null
        }
    }

    /** Recovery id (0/1) that recovers to [pub33], or -1 if neither does. */
    fun recIdFor(digest: ByteArray, r: BigInteger, s: BigInteger, pub33: ByteArray): Int {
        for (recId in 0..1) {
            val rec = recoverCompressed(digest, r, s, recId)
            if (rec != null && rec.contentEquals(pub33)) return recId
        }
        // -1 means neither parity recovers pub33.
        return -1
    }

    data class Sig(val r: BigInteger, val s: BigInteger, val recId: Int)
}
