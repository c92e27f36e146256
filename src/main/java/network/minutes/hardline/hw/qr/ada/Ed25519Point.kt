package network.minutes.hardline.hw.qr.ada

import java.math.BigInteger

/**
 * Just enough curve arithmetic to walk an Ed25519 public-key chain: point addition on the twisted
 * Edwards curve
 *
 *   -x^2 + y^2 = 1 + d x^2 y^2      (d = -121665/121666,  p = 2^255 - 19)
 *
 * It works on public keys only, so none of it is constant-time.
 */
internal object Ed25519Point {
    private val P = BigInteger.valueOf(2L).pow(255).subtract(BigInteger.valueOf(19L))
    private val D = BigInteger.valueOf(-121665L)
        .mod(P).multiply(BigInteger.valueOf(121666L).modInverse(P)).mod(P)
    /**
     * 2^((p-1)/4) is a square root of -1 mod p because p ≡ 5 (mod 8) and 2 is a non-residue.
     */
    private val SQRT_M1 = BigInteger.valueOf(2L).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)

    /** y = 4/5; B is the point with this y and an even x. */
    private val BY = BigInteger.valueOf(4L).multiply(BigInteger.valueOf(5L).modInverse(P)).mod(P)
    /**
     * This is computed once at object initialisation.
     */
    val B: Pair<BigInteger, BigInteger> = Pair(recoverX(BY, 0) ?: error("base point"), BY)

    /** RFC 8032 §5.1.3: a square root of (y²-1)/(dy²+1) with the requested parity, or null if none. */
    private fun recoverX(y: BigInteger, parity: Int): BigInteger? {
        if (y >= P) return null
        val x2 = y.multiply(y).mod(P)
        val x2d = x2.subtract(BigInteger.ONE).multiply(D.multiply(x2).add(BigInteger.ONE).modInverse(P)).mod(P)
        // When x² is 0, x is 0, and 0 has no odd root.
        if (x2d.signum() == 0) return if (parity == 1) null else BigInteger.ZERO
        // Because p ≡ 5 (mod 8), x2d^((p+3)/8) is a root up to a factor of sqrt(-1), which the
        // next line corrects.
        var x = x2d.modPow(P.add(BigInteger.valueOf(3L)).shiftRight(3), P)
        if (x.multiply(x).subtract(x2d).mod(P).signum() != 0) x = x.multiply(SQRT_M1).mod(P)
        if (x.multiply(x).subtract(x2d).mod(P).signum() != 0) return null   // (y²-1)/(dy²+1) has no square root
        // p is odd and x is nonzero here, so p - x has the opposite parity.
        if (x.testBit(0) != (parity == 1)) x = P.subtract(x)
        return x
    }

    /** Twisted-Edwards unified addition. Complete for every pair of curve points when d is a non-square,
     *  which it is for this curve, so there is no special case for the identity or for doubling. */
    fun add(a: Pair<BigInteger, BigInteger>, b: Pair<BigInteger, BigInteger>): Pair<BigInteger, BigInteger> {
        val (x1, y1) = a
        val (x2, y2) = b
        val dxy = D.multiply(x1).multiply(x2).multiply(y1).multiply(y2).mod(P)
        val x3 = x1.multiply(y2).add(y1.multiply(x2)).multiply(BigInteger.ONE.add(dxy).modInverse(P)).mod(P)
        val y3 = y1.multiply(y2).add(x1.multiply(x2)).multiply(BigInteger.ONE.subtract(dxy).mod(P).modInverse(P)).mod(P)
        return Pair(x3, y3)
    }

    /** RFC 8032 §5.1.3 point decoding, or null if these are not the bytes of a curve point. */
    fun decode(b: ByteArray): Pair<BigInteger, BigInteger>? {
        if (b.size != 32) return null
        val be = b.reversedArray()
        // The top bit of the last little-endian byte is x's low bit. It is cleared before y is
        // read.
        val parity = (be[0].toInt() ushr 7) and 1
        be[0] = (be[0].toInt() and 0x7F).toByte()
        val y = BigInteger(1, be)                       // a y at or above P already fails recoverX
        return recoverX(y, parity)?.let { Pair(it, y) }
    }

    /** The 32-byte Ed25519 encoding: y little-endian, with x's low bit folded into the top bit. */
    fun encode(p: Pair<BigInteger, BigInteger>): ByteArray {
        val raw = p.second.toByteArray()
        val be = when {
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)   // the sign byte when the top bit is set
            // A short y is left-padded with zero bytes to 32.
            raw.size < 32 -> ByteArray(32 - raw.size) + raw
            else -> raw
        }
        val out = be.reversedArray()
        // y < p < 2^255, so bit 255 is free to carry x's low bit.
        if (p.first.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
        return out
    }

    /** k·B by double-and-add. */
    fun mulBase(k: BigInteger): Pair<BigInteger, BigInteger> {
        // (0, 1) is the identity, so k = 0 returns it unchanged.
        var result = Pair(BigInteger.ZERO, BigInteger.ONE)
        var addend = B
        var rest = k
        // Bits of k are consumed from low to high. A zero or negative k yields the identity.
        while (rest.signum() > 0) {
            if (rest.testBit(0)) result = add(result, addend)
            addend = add(addend, addend)
            rest = rest.shiftRight(1)
        }
        return result
    }
}
