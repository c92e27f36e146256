/*
 * Collects secp256k1 and hashing primitives over Bouncy Castle and the JDK: digests, HMAC-SHA512,
 * DER signature encoding, point encoding, ECDSA verification, public-key recovery and Ethereum
 * address formatting. The only shared state is the curve parameters, loaded once when the object
 * initializes. recIdFor finds a recovery id by running recover for each candidate and comparing
 * the compressed keys.
 */
package network.minutes.hardline.hw.bitbox02.util

import java.math.BigInteger
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.math.ec.ECPoint

/**
 * Crypto helpers over Bouncy Castle (secp256k1, hashes, addresses).
 */
object Crypto {
    val domain: ECDomainParameters
    val N: BigInteger
    val G: ECPoint
    /**
     * Must stay above the init block, because Kotlin runs property initializers and init blocks in
     * source order and init reads curve.
     */
    private val curve = SECNamedCurves.getByName("secp256k1")

    init {
        domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)
        N = curve.n
        G = curve.g
    }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    fun ripemd160(b: ByteArray): ByteArray {
        val d = RIPEMD160Digest()
        d.update(b, 0, b.size)
        val out = ByteArray(20)
        d.doFinal(out, 0)
        return out
    }
    fun dsha256(b: ByteArray): ByteArray = sha256(sha256(b))
    fun hash160(b: ByteArray): ByteArray = ripemd160(sha256(b))
    fun keccak(b: ByteArray): ByteArray =
        KeccakDigest(256).let { k -> k.update(b, 0, b.size); ByteArray(32).also { k.doFinal(it, 0) } }

    /** sha256(sha256(tag) . sha256(tag) . msg) */
    fun taggedSha256(tag: String, msg: ByteArray): ByteArray {
        val t = sha256(tag.toByteArray(Charsets.US_ASCII))
        return sha256(t + t + msg)
    }

    fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").apply { init(SecretKeySpec(key, "HmacSHA512")) }.doFinal(data)

    /** Minimal DER ECDSA signature. */
    fun derEncode(r: BigInteger, s: BigInteger): ByteArray {
        val v = ASN1EncodableVector()
        v.add(ASN1Integer(r))
        v.add(ASN1Integer(s))
        return DERSequence(v).encoded
    }

    /**
     * n is odd, so the shift gives floor(n/2); s is accepted only in 1..floor(n/2), the lower half
     * of the range.
     */
    fun isLowS(s: BigInteger): Boolean = s.signum() > 0 && s <= N.shiftRight(1)

    // ---- public-key arithmetic ----

    fun decodePoint(pub: ByteArray): ECPoint = curve.curve.decodePoint(pub)
    fun compress(pub: ByteArray): ByteArray = decodePoint(pub).getEncoded(true)
    fun uncompressed(pub: ByteArray): ByteArray = decodePoint(pub).getEncoded(false)

    /** ECDSA verification of (r, s) over a prehashed digest. */
    fun ecdsaVerify(digest: ByteArray, r: BigInteger, s: BigInteger, pub: ByteArray): Boolean {
        return try {
            val v = ECDSASigner().apply { init(false, ECPublicKeyParameters(decodePoint(pub), domain)) }
            v.verifySignature(digest, r, s)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Recovery id for signature (r, s) over a prehashed digest, found by
     * matching against [pub]. -1 when no recovery id yields [pub].
     */
    fun recIdFor(digest: ByteArray, r: BigInteger, s: BigInteger, pub: ByteArray): Int {
        val target = compress(pub)
        // Bit 1 of rid picks R.x as r or r + n, and bit 0 picks the parity of R.y; the first id
        // whose recovered key matches is returned.
        for (rid in 0..3) {
            val recovered = recover(digest, r, s, rid) ?: continue
            if (recovered.contentEquals(target)) return rid
        }
        return -1
    }

    fun recover(digest: ByteArray, r: BigInteger, s: BigInteger, rid: Int): ByteArray? {
        return try {
            if (r.signum() <= 0 || r >= N || s.signum() <= 0 || s >= N) return null
            // R.x = r + overflow*n, with the parity bit choosing the R point.
            val x = r.add(N.multiply(BigInteger.valueOf((rid / 2).toLong())))
            // For ids 2 and 3 this rejects every r not below p - n, which for secp256k1 is nearly
            // all of them.
            if (x >= curve.curve.field.characteristic) return null
            // rid 0 or 2 gives prefix 0x02 (even y), rid 1 or 3 gives 0x03 (odd y), followed by x
            // as 32 bytes.
            val R = decodePoint(byteArrayOf(((rid and 1) + 2).toByte()) + be32(x))
            if (!R.multiply(N).isInfinity) return null
            val e = BigInteger(1, digest)
            // Q = r^-1 (s*R - e*G)
            val q = R.multiply(s).subtract(G.multiply(e)).multiply(r.modInverse(N))
            // normalize gives affine coordinates, so equal points encode to equal bytes for the
            // comparison in recIdFor.
            q.normalize().getEncoded(true)
        } catch (e: Exception) {
            null
        }
    }

    fun be32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        // toByteArray adds a sign byte when the top bit is set, so a full 256-bit value comes back
        // as 33 bytes and loses its leading 0x00; a short value such as 1 is left-padded with 31
        // zeros.
        val trimmed = if (b.size > 32) b.copyOfRange(b.size - 32, b.size) else b
        return ByteArray(32 - trimmed.size) + trimmed
    }

    // ---- addresses ----

    /** Ethereum address bytes: last 20 bytes of keccak over the uncompressed point. */
    fun ethAddress(pub: ByteArray): ByteArray =
        keccak(uncompressed(pub).copyOfRange(1, 65)).copyOfRange(12, 32)

    /** EIP-55 checksummed hex address. */
    fun eip55(addr: ByteArray): String {
        val hex = Hex.enc(addr)
        // The checksum hashes the lowercase hex text as ASCII, not the raw address bytes.
        val hash = Hex.enc(keccak(hex.toByteArray(Charsets.US_ASCII)))
        // A letter becomes uppercase when the hash nibble at the same position is 8 or more, so
        // hash nibble 'c' turns 'a' into 'A'; digits never change.
        return "0x" + hex.mapIndexed { i, c ->
            if (c in 'a'..'f' && Character.digit(hash[i], 16) >= 8) c.uppercaseChar() else c
        }.joinToString("")
    }
}
