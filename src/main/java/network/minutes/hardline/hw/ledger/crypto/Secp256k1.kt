package network.minutes.hardline.hw.ledger.crypto

import java.math.BigInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.hw.ledger.util.Bytes
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner

/** secp256k1 checks on what a Ledger returns: keys, DER signatures, recovery and BIP-32 public derivation. */
object Secp256k1 {
    private val domain = Secp.domain

    /** The 33-byte form of a 33- or 65-byte public key. */
    fun compress(pub: ByteArray): ByteArray = domain.curve.decodePoint(pub).getEncoded(true)

    /** The recovery id (0 or 1) under which (r, s) over [digest] recovers [pub], or -1 if none. */
    fun recId(digest: ByteArray, r: BigInteger, s: BigInteger, pub: ByteArray): Int =
        Secp.recIdFor(digest, r, s, compress(pub))

    fun isLowS(s: BigInteger): Boolean = Secp.isLowS(s)

    fun verify(digest: ByteArray, r: BigInteger, s: BigInteger, pub: ByteArray): Boolean = try {
        val v = ECDSASigner()
        v.init(false, ECPublicKeyParameters(domain.curve.decodePoint(pub), domain))
        v.verifySignature(digest, r, s)
    } catch (e: Exception) {
        false
    }

    /** (r, s) of a DER signature; anything else is refused. */
    fun parseDer(der: ByteArray): Pair<BigInteger, BigInteger> =
        Secp.parseDer(der) ?: throw IllegalArgumentException("not a DER signature")

    fun encodeDer(r: BigInteger, s: BigInteger): ByteArray {
        // toByteArray is the minimal two's-complement form, with the 0x00 DER needs before a high bit.
        val body = listOf(r, s).fold(ByteArray(0)) { acc, v ->
            val x = v.toByteArray(); acc + byteArrayOf(0x02, x.size.toByte()) + x
        }
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    /** The 20-byte Ethereum address of a public key. */
    fun ethAddress(pub: ByteArray): ByteArray {
        val xy = domain.curve.decodePoint(pub).getEncoded(false).copyOfRange(1, 65)
        return Hashes.keccak256(xy).copyOfRange(12, 32)
    }

    /** BIP-32 CKDpub: the unhardened child [index] of ([pub], [chainCode]) as (child key, child chain code). */
    fun ckdPub(pub: ByteArray, chainCode: ByteArray, index: Long): Pair<ByteArray, ByteArray> {
        require(index in 0 until 0x80000000L) { "hardened index needs the private key" }
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(chainCode, "HmacSHA512"))
        val i = mac.doFinal(compress(pub) + Bytes.be32(index))
        val il = BigInteger(1, i.copyOfRange(0, 32))
        require(il < domain.n) { "invalid child $index" }
        val child = domain.g.multiply(il).add(domain.curve.decodePoint(pub)).normalize()
        require(!child.isInfinity) { "invalid child $index" }
        return child.getEncoded(true) to i.copyOfRange(32, 64)
    }
}
