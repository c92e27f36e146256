package network.minutes.hardline.crypto

import java.math.BigInteger
import java.security.MessageDigest

/**
 * BIP-340 Schnorr signatures on secp256k1: x-only public keys and signatures over a 32-byte
 * message, with the tagged hashes and even-y rules of the standard.
 */
object Bip340 {

    /** The 32-byte x-only public key of [priv]. */
    fun publicKey(priv: BigInteger): ByteArray = bytes32(Secp.pubPoint(priv).affineXCoord.toBigInteger())

    /** The 64-byte signature R.x || s over [msg32], with [aux32] as the auxiliary randomness. */
    fun sign(msg32: ByteArray, priv: BigInteger, aux32: ByteArray): ByteArray {
        val n = Secp.domain.n
        require(priv.signum() > 0 && priv < n) { "bad key" }
        val p = Secp.pubPoint(priv)
        val px = bytes32(p.affineXCoord.toBigInteger())
        // The key is negated when its point has an odd y, so that the x-only key stands for it.
        val d = if (p.affineYCoord.testBitZero()) n - priv else priv
        val t = bytes32(d.xor(BigInteger(1, tagged("BIP0340/aux", aux32))))
        val k0 = BigInteger(1, tagged("BIP0340/nonce", t + px + msg32)).mod(n)
        require(k0.signum() != 0) { "nonce is zero" }
        val r = Secp.domain.g.multiply(k0).normalize()
        val k = if (r.affineYCoord.testBitZero()) n - k0 else k0
        val rx = bytes32(r.affineXCoord.toBigInteger())
        val e = BigInteger(1, tagged("BIP0340/challenge", rx + px + msg32)).mod(n)
        return rx + bytes32(k.add(e.multiply(d)).mod(n))
    }

    private fun tagged(tag: String, data: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        val th = sha.digest(tag.toByteArray())
        return sha.digest(th + th + data)
    }

    private fun bytes32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return if (b.size >= 32) b.copyOfRange(b.size - 32, b.size) else ByteArray(32 - b.size) + b
    }
}
