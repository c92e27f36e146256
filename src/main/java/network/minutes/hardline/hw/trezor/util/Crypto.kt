package network.minutes.hardline.hw.trezor.util

import java.math.BigInteger
import java.security.MessageDigest

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.math.ec.ECPoint

/**
 * Crypto helpers backed by BouncyCastle: hashes, secp256k1 and ed25519.
 */
object Crypto {
    private val curve: X9ECParameters = SECNamedCurves.getByName("secp256k1")
    private val domain: ECDomainParameters =
        ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)
    val N: BigInteger = curve.n

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    fun dsha256(b: ByteArray): ByteArray = sha256(sha256(b))

    fun ripemd160(b: ByteArray): ByteArray {
        val d = RIPEMD160Digest(); d.update(b, 0, b.size); val out = ByteArray(20); d.doFinal(out, 0); return out
    }

    fun hash160(b: ByteArray): ByteArray = ripemd160(sha256(b))

    /** BLAKE2b with a `bitLen`-bit digest. */
    fun blake2b(b: ByteArray, bitLen: Int): ByteArray {
        val d = Blake2bDigest(bitLen); d.update(b, 0, b.size); val out = ByteArray(bitLen / 8); d.doFinal(out, 0); return out
    }

    /** The first 32 bytes of `sha512(input)`. */
    fun sha512half(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(b).copyOf(32)

    fun keccak(b: ByteArray): ByteArray {
        val d = KeccakDigest(256); d.update(b, 0, b.size); val out = ByteArray(32); d.doFinal(out, 0); return out
    }

    /** The SEC1-compressed (0x02/0x03 prefix + X) encoding of a secp256k1 public key. */
    fun compress(pub: ByteArray): ByteArray = decodePoint(pub).getEncoded(true)

    /** The SEC1-uncompressed (0x04 || X || Y) encoding of a secp256k1 public key. */
    fun uncompressed(pub: ByteArray): ByteArray = decodePoint(pub).getEncoded(false)

    /** The 20-byte Ethereum address: the last 20 bytes of `keccak(X || Y)`. */
    fun ethAddress(pub: ByteArray): ByteArray {
        // The uncompressed form is 65 bytes; the leading 0x04 is dropped.
        val pubXY = uncompressed(pub).copyOfRange(1, 65) // X || Y, no 0x04 prefix
        return keccak(pubXY).copyOfRange(12, 32)
    }

    fun decodePoint(pub: ByteArray): ECPoint = curve.curve.decodePoint(pub)

    fun be32(v: BigInteger): ByteArray {
        // The last 32 bytes are kept, which drops a sign byte; shorter values are left-padded with
        // zeros. For example, 1 becomes 31 zero bytes then 0x01.
        var b = v.toByteArray()
        if (b.size > 32) b = b.copyOfRange(b.size - 32, b.size)
        return ByteArray(32 - b.size) + b
    }

    fun parseDer(der: ByteArray): Pair<BigInteger, BigInteger> = ASN1InputStream(der).use {
        // Expects a SEQUENCE whose first two elements are INTEGERs. Anything else throws a cast
        // exception to the caller.
        val seq = it.readObject() as ASN1Sequence
        (seq.getObjectAt(0) as ASN1Integer).positiveValue to
            (seq.getObjectAt(1) as ASN1Integer).positiveValue
    }

    fun ecdsaVerify(digest: ByteArray, r: BigInteger, s: BigInteger, pub: ByteArray): Boolean = try {
        val signer = ECDSASigner()
        signer.init(false, ECPublicKeyParameters(decodePoint(pub), domain))
        signer.verifySignature(digest, r, s)
    } catch (_: Exception) { false }

    /**
     * Recover the compressed public key for `(r, s)` and `recId`: rebuild the curve point R from
     * (r, recId), then derive Q = r^-1 (s*R - digest*G). Returns null if no valid point exists.
     */
    fun recover(digest: ByteArray, r: BigInteger, s: BigInteger, recId: Int): ByteArray? = try {
        // recId 2 and 3 use x = r + N. The low bit of recId picks the y parity through the
        // 0x02/0x03 prefix.
        val x = r.add(N.multiply(BigInteger.valueOf((recId / 2).toLong())))
        // x must be below the field prime to be a coordinate.
        if (x >= curve.curve.field.characteristic) null
        else {
            val R = curve.curve.decodePoint(byteArrayOf((2 + (recId and 1)).toByte()) + be32(x))
            // R must have order N for the recovered key to be valid.
            if (R.multiply(N).isInfinity)
                R.multiply(s).subtract(domain.g.multiply(BigInteger(1, digest))).multiply(r.modInverse(N)).normalize().getEncoded(true)
            else null
        }
    } catch (_: Exception) { null }

    /** Recover the `0|1|2|3` recid whose derived compressed pubkey matches `pub`, if any. */
    fun recIdFor(digest: ByteArray, r: BigInteger, s: BigInteger, pub: ByteArray): Int {
        // An invalid pub throws from here rather than returning -1.
        val target = compress(pub)
        // The first matching recid wins; -1 means none of the four matched.
        for (i in 0..3) {
            val recovered = recover(digest, r, s, i)
            if (recovered != null && recovered.contentEquals(target)) return i
        }
        return -1
    }

    fun ed25519Verify(pub: ByteArray, message: ByteArray, sig: ByteArray): Boolean = try {
        val v = Ed25519Signer()
        // The key is read from offset 0 of pub. A wrong-length key throws, which is reported as
        // false.
        v.init(false, Ed25519PublicKeyParameters(pub, 0))
        v.update(message, 0, message.size)
        v.verifySignature(sig)
    } catch (_: Exception) { false }
}
