/*
 * Collects hashing, secp256k1 and Ed25519 helpers: digest wrappers over the JDK and Bouncy Castle,
 * point decoding and re-encoding, DER signature packing, ECDSA verification and public key
 * recovery. Public keys arrive as SEC-encoded bytes and go through decodePoint on each call, so
 * compressed and uncompressed forms can be passed wherever a pub is taken. recIdFor ties recovery
 * to a known key by trying ids 0 to 3 and comparing compressed encodings. The verify helpers turn
 * any exception into false and recover turns it into null, so malformed input shows up as a failed
 * check.
 */
package network.minutes.hardline.hw.qr.util

import java.math.BigInteger
import java.security.MessageDigest

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.math.ec.ECPoint

object Crypto {

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    fun sha512(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(b)

    fun keccak(b: ByteArray): ByteArray {
        val d = KeccakDigest(256); d.update(b, 0, b.size)
        return ByteArray(32).also { d.doFinal(it, 0) }
    }

    fun ripemd160(b: ByteArray): ByteArray {
        val d = RIPEMD160Digest(); d.update(b, 0, b.size)
        return ByteArray(20).also { d.doFinal(it, 0) }
    }

    /**
     * The output length is bits / 8 bytes, so 256 gives 32, and bits must be a size Blake2bDigest
     * accepts.
     */
    fun blake2b(b: ByteArray, bits: Int): ByteArray {
        val d = Blake2bDigest(bits); d.update(b, 0, b.size)
        return ByteArray(bits / 8).also { d.doFinal(it, 0) }
    }

    /** HASH160 = RIPEMD160(SHA256(x)). */
    fun hash160(b: ByteArray): ByteArray = ripemd160(sha256(b))

    // --- secp256k1 ---
    private val curve: X9ECParameters = SECNamedCurves.getByName("secp256k1")
    /**
     * Domain parameters passed to ECDSASigner in ecdsaVerify.
     */
    val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)
    val n: BigInteger = curve.n
    val g: org.bouncycastle.math.ec.ECPoint = curve.g

    fun compress(pub: ByteArray): ByteArray = decodePoint(pub).getEncoded(true)
    fun uncompressed(pub: ByteArray): ByteArray = decodePoint(pub).getEncoded(false)
    /**
     * Accepts compressed or uncompressed SEC encodings; Bouncy Castle throws on bytes that are not
     * a curve point.
     */
    fun decodePoint(pub: ByteArray): org.bouncycastle.math.ec.ECPoint = curve.curve.decodePoint(pub)

    fun isValidPoint(pub: ByteArray): Boolean =
        try { decodePoint(pub).isValid } catch (_: Exception) { false }

    /** Ethereum address = last 20 bytes of keccak(uncompressed pub minus 0x04). */
    fun ethAddress(pub: ByteArray): ByteArray {
        // The uncompressed encoding is 65 bytes led by 0x04, so bytes 1 to 64 are X followed by Y;
        // bytes 12 to 31 of the hash are its last 20.
        val h = keccak(uncompressed(pub).copyOfRange(1, 65))
        return h.copyOfRange(12, 32)
    }

    /**
     * Left-pads to 32 bytes; a 33-byte toByteArray result from a top-bit-set 256-bit value loses
     * its sign byte through the trim.
     */
    fun be32(v: BigInteger): ByteArray {
        var x = v.toByteArray()
        if (x.size > 32) x = x.copyOfRange(x.size - 32, x.size)
        return ByteArray(32 - x.size) + x
    }

    /**
     * Uses toByteArray's signed form, so a 0 byte is prefixed whenever the high bit is set; the
     * single length byte holds lengths only up to 127.
     */
    private fun derInt(r: BigInteger): ByteArray { val x = r.toByteArray(); return byteArrayOf(2, x.size.toByte()) + x }
    fun der(r: BigInteger, s: BigInteger): ByteArray { val body = derInt(r) + derInt(s); return byteArrayOf(0x30, body.size.toByte()) + body }

    /**
     * Reads exactly one sequence of two INTEGERs and rejects any further object; a different ASN.1
     * shape fails the casts with ClassCastException.
     */
    fun parseDer(der: ByteArray): Pair<BigInteger, BigInteger> {
        ASN1InputStream(der).use { s ->
            val seq = s.readObject() as ASN1Sequence
            require(seq.size() == 2) { "bad DER signature" }
            val r = (seq.getObjectAt(0) as ASN1Integer).positiveValue
            val ss = (seq.getObjectAt(1) as ASN1Integer).positiveValue
            require(s.readObject() == null) { "trailing bytes after DER signature" }
            return r to ss
        }
    }

    /**
     * True when s is at most half the group order n.
     */
    fun isLowS(s: BigInteger): Boolean = s <= n.shiftRight(1)

    fun ecdsaVerify(digest: ByteArray, r: BigInteger, s: BigInteger, pub: ByteArray): Boolean =
        try {
            val signer = ECDSASigner()
            signer.init(false, ECPublicKeyParameters(decodePoint(pub), domain))
            signer.verifySignature(digest, r, s)
        } catch (_: Exception) { false }

    /**
     * Recover Q = r^-1 * (s*R - z*G). recoveryId: bit0 = y parity of R, bit1 = R.x is r + n.
     * Returns the recovered compressed pubkey, or null if the rec id is invalid.
     */
    fun recover(digest: ByteArray, r: BigInteger, s: BigInteger, recoveryId: Int): ByteArray? = try {
        // Returns null unless both r and s lie in 1 to n - 1.
        if (r.signum() <= 0 || r >= n || s.signum() <= 0 || s >= n) null else {
            // An id of 2 or 3 selects R.x = r + n, which must still be below the field prime.
            val x = r.add(n.multiply(BigInteger.valueOf((recoveryId / 2).toLong())))
            if (x >= curve.curve.field.characteristic) null
            else {
                // Prefix 0x02 selects the even-y point and 0x03 the odd-y point, from bit 0 of the
                // id.
                val prefixed = byteArrayOf((0x02 + (recoveryId and 1)).toByte()) + be32(x)
                val rPoint = curve.curve.decodePoint(prefixed)
                // Rejects an R whose multiple by n is not the point at infinity.
                if (!rPoint.multiply(n).isInfinity) null
                else {
                    val z = BigInteger(1, digest)
                    // Normalizing puts Q in affine coordinates before it is encoded.
                    val q = rPoint.multiply(s).subtract(g.multiply(z)).multiply(r.modInverse(n)).normalize()
                    q.getEncoded(true)
                }
            }
        }
    } catch (_: Exception) { null }

    /**
     * Returns -1 when none of the four ids recovers the given key.
     */
    fun recIdFor(digest: ByteArray, r: BigInteger, s: BigInteger, pub: ByteArray): Int {
        val target = compress(pub)
        for (id in 0..3) {
            val rec = recover(digest, r, s, id)
            if (rec != null && rec.contentEquals(target)) return id
        }
        return -1
    }

    // --- ed25519 ---
    fun ed25519Verify(pub: ByteArray, message: ByteArray, sig: ByteArray): Boolean =
        try {
            // Wrong key or signature lengths return false before any Bouncy Castle object is
            // built.
            if (pub.size != 32 || sig.size != 64) false else {
                val s = Ed25519Signer(); s.init(false, Ed25519PublicKeyParameters(pub, 0))
                s.update(message, 0, message.size); s.verifySignature(sig)
            }
        } catch (_: Exception) { false }

    /** HMAC-SHA512(key, data). */
    fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray {
        val mac = HMac(SHA512Digest())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        return ByteArray(64).also { mac.doFinal(it, 0) }
    }

    /** First 32 bytes of SHA-512. */
    fun sha512half(b: ByteArray): ByteArray = sha512(b).copyOf(32)
    /**
     * Double SHA-256, whose first four bytes Base58 uses as its check.
     */
    fun dsha256(b: ByteArray): ByteArray = sha256(sha256(b))
}
