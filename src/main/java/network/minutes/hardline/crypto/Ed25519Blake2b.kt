/*
 * Implements Ed25519-style key derivation, signing and verification over the twisted Edwards curve
 * with prime 2^255−19, using Blake2b-512 wherever the hash is needed. Points are kept in extended
 * coordinates, so add and mul never invert; only encode divides by Z to produce the 32-byte form.
 * sign and publicKey both expand the secret into a clamped scalar and a nonce prefix. verify
 * decodes both points and recomputes the challenge with the same R, A, message order that sign
 * uses.
 */
package network.minutes.hardline.crypto

import java.math.BigInteger
import java.util.Arrays

import org.bouncycastle.crypto.digests.Blake2bDigest

/**
 * JVM Ed25519 where **key expansion, public-key derivation, and the nonce/challenge use Blake2b-512**
 * (SHA-512 replaced by Blake2b-512). Built on BouncyCastle's Blake2b-512 + BigInteger
 * twisted-Edwards arithmetic.
 *
 * The BigInteger arithmetic is NOT constant-time.
 */
internal object Ed25519Blake2b {
    private val P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    /**
     * Order of the base point's subgroup; every scalar written to or read from a signature is
     * reduced mod L.
     */
    val L = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))
    /**
     * Curve constant d = −121665/121666 mod P, computed with a modular inverse.
     */
    private val D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
    /**
     * Precomputed 2d for the c term in add.
     */
    private val D2 = D.shiftLeft(1).mod(P)
    /**
     * 2^((P−1)/4) squares to −1 mod P; recoverX multiplies by it when the first root candidate
     * solves v·x² = −u instead of u.
     */
    private val SQRT_M1 = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)

    // Extended twisted-Edwards coords (x=X/Z, y=Y/Z, T=X*Y/Z)
    class Pt(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)
    /**
     * Identity point (0, 1); mul starts from it, so a zero scalar returns it.
     */
    private val ZERO = Pt(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)
    /**
     * Base point with y = 4/5 and the even x root (sign 0).
     */
    private val B: Pt = run {
        val y = (BigInteger.valueOf(4) * BigInteger.valueOf(5).modInverse(P)).mod(P)
        val x = recoverX(y, 0) ?: throw IllegalStateException("base point")
        Pt(x, y, BigInteger.ONE, (x * y).mod(P))
    }

    /**
     * Unified extended addition that also handles p == q, which is why mul can double with add(a,
     * a); Z grows unreduced until encode.
     */
    private fun add(p: Pt, q: Pt): Pt {
        val a = ((p.y - p.x).mod(P) * (q.y - q.x).mod(P)).mod(P)
        val b = ((p.y + p.x).mod(P) * (q.y + q.x).mod(P)).mod(P)
        val c = ((p.t * D2).mod(P) * q.t).mod(P)
        val d = (p.z.shiftLeft(1).mod(P) * q.z).mod(P)
        val e = (b - a).mod(P)
        val f = (d - c).mod(P)
        val g = (d + c).mod(P)
        val h = (b + a).mod(P)
        return Pt((e * f).mod(P), (g * h).mod(P), (f * g).mod(P), (e * h).mod(P))
    }

    /**
     * Double-and-add from the low bit: for k = 5 (binary 101), bits 0 and 2 add p and 4p, giving
     * 5p.
     */
    private fun mul(k: BigInteger, p: Pt): Pt {
        var r = ZERO; var a = p
        for (i in 0 until k.bitLength()) {
            if (k.testBit(i)) r = add(r, a)
            a = add(a, a)
        }
        return r
    }

    /**
     * Negation flips x and therefore T; y and Z stay the same.
     */
    private fun neg(p: Pt) = Pt((P - p.x).mod(P), p.y, p.z, (P - p.t).mod(P))

    /**
     * Solves x² = u/v with u = y²−1 and v = d·y²+1 via the (P−5)/8 power; returns null if no root
     * exists or if sign 1 is requested for x = 0.
     */
    private fun recoverX(y: BigInteger, sign: Int): BigInteger? {
        if (y >= P) return null
        val y2 = y.multiply(y).mod(P)
        val u = (y2 - BigInteger.ONE).mod(P)
        val v = (D * y2 + BigInteger.ONE).mod(P)
        val v3 = v.modPow(BigInteger.valueOf(3), P)
        val v7 = v3.multiply(v3).multiply(v).mod(P)
        var x = u.multiply(v3).multiply(u.multiply(v7).modPow(P.subtract(BigInteger.valueOf(5)).shiftRight(3), P)).mod(P)
        val vx2 = v.multiply(x).multiply(x).mod(P)
        if (vx2 != u) {
            if (vx2 != (P - u).mod(P)) return null
            x = x.multiply(SQRT_M1).mod(P)
        }
        if (x.signum() == 0 && sign == 1) return null
        // Picks the root whose low bit matches the requested sign.
        if (x.testBit(0) != (sign == 1)) x = P - x
        return x
    }

    /**
     * One inversion gives affine x, y; y < P < 2^255 leaves bit 255 free to carry x's parity.
     */
    private fun encode(p: Pt): ByteArray {
        val zi = p.z.modInverse(P)
        val x = p.x.multiply(zi).mod(P); val y = p.y.multiply(zi).mod(P)
        val ya = le32(y)
        if (x.testBit(0)) ya[31] = (ya[31].toInt() or 0x80).toByte()
        return ya
    }

    private fun decode(bytes: ByteArray): Pt? {
        if (bytes.size != 32) return null
        // Copies the input so that clearing the sign bit never alters the caller's array.
        val b = bytes.copyOf(); val sign = (b[31].toInt() and 0xFF) ushr 7
        b[31] = (b[31].toInt() and 0x7F).toByte()
        val y = leInt(b)
        val x = recoverX(y, sign) ?: return null
        return Pt(x, y, BigInteger.ONE, x.multiply(y).mod(P))
    }

    /** Blake2b-512 */
    private fun h512(vararg parts: ByteArray): ByteArray {
        val d = Blake2bDigest(512)
        for (p in parts) d.update(p, 0, p.size)
        val o = ByteArray(64); d.doFinal(o, 0); return o
    }

    /**
     * Pads the big-endian magnitude to 32 bytes, then reverses it to little-endian.
     */
    private fun le32(x: BigInteger): ByteArray {
        var be = x.toByteArray()
        if (be.size > 32) be = be.copyOfRange(be.size - 32, be.size)   // drop sign byte
        val pad = ByteArray(32 - be.size); val full = pad + be
        return full.reversedArray()
    }

    private fun leInt(little: ByteArray): BigInteger = BigInteger(1, little.reversedArray())

    private fun expand(s32: ByteArray): Pair<BigInteger, ByteArray> {
        require(s32.size == 32) { "secret key must be 32 bytes" }
        val h = h512(s32)
        val a = h.copyOfRange(0, 32)
        // Clamping clears the low 3 bits (a multiple of 8), clears bit 255 and sets bit 254; the
        // upper hash half becomes the nonce prefix.
        a[0] = (a[0].toInt() and 248).toByte()
        a[31] = ((a[31].toInt() and 127) or 64).toByte()
        return leInt(a) to h.copyOfRange(32, 64)
    }

    /** Public key from a 32-byte secret (Blake2b expansion), 32-byte encoded. */
    fun publicKey(secret32: ByteArray): ByteArray = encode(mul(expand(secret32).first, B))

    /** Ed25519 sign with Blake2b-512 nonce/challenge. */
    fun sign(secret32: ByteArray, msg: ByteArray): ByteArray {
        val (a, prefix) = expand(secret32)
        val pub = encode(mul(a, B))
        // The nonce comes from the prefix and message, so signing the same message twice yields
        // identical signatures.
        val r = leInt(h512(prefix, msg)).mod(L)
        val rEnc = encode(mul(r, B))
        // The challenge hashes R, A and the message in that order; verify must hash in the same
        // order.
        val hram = leInt(h512(rEnc, pub, msg)).mod(L)
        val s = r.add(hram.multiply(a)).mod(L)
        // 64 bytes: encoded R followed by little-endian S.
        return rEnc + le32(s)
    }

    /** Ed25519 verify with Blake2b-512 challenge. */
    fun verify(pub32: ByteArray, msg: ByteArray, sig64: ByteArray): Boolean = try {
        if (pub32.size != 32 || sig64.size != 64) false
        else {
            val aPt = decode(pub32)
            val rPt = decode(sig64.copyOfRange(0, 32))
            val s = leInt(sig64.copyOfRange(32, 64))
            // Rejecting s ≥ L refuses a non-canonical S that would be equal mod L.
            if (aPt == null || rPt == null || s >= L) false
            else {
                val hram = leInt(h512(sig64.copyOfRange(0, 32), pub32, msg)).mod(L)
                // The check holds because s·B = r·B + hram·a·B.
                val lhs = mul(s, B)
                // s*B - hram*A must encode to the signature's R bytes
                Arrays.equals(encode(add(lhs, neg(mul(hram, aPt)))), sig64.copyOfRange(0, 32))
            }
        }
    } catch (e: Exception) { false }
}
