package network.minutes.hardline.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ed25519 SLIP-0010 derivation + signing.
 *
 * Keys are derived from a seed along a path of hardened indices; BouncyCastle produces the
 * public key and detached Ed25519 signatures.
 */
internal object Ed25519Hd {

    private fun hmac512(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(key, "HmacSHA512"))
        return mac.doFinal(data)
    }

    /** SLIP-0010 master + Ed25519 child chain; `path` ints are APPLICATION indices (hardened applied here). */
    fun derive(seed: ByteArray, path: IntArray): ByteArray {
        // Master key and chain code come from HMAC-SHA512 keyed with the SLIP-0010 Ed25519 string.
        // An empty path returns this master key.
        val I = hmac512("ed25519 seed".toByteArray(Charsets.UTF_8), seed)
        var k = I.copyOfRange(0, 32)
        var c = I.copyOfRange(32, 64)
        for (i in path) {
            // SLIP-0010 Ed25519 only has hardened children, so the top bit is forced. For example,
            // index 5 becomes 0x80000005.
            val idx = i.toLong() or 0x80000000L
            // Child input is 0x00 || parent key || big-endian 32-bit index. The chain code is the
            // HMAC key.
            val data = byteArrayOf(0) + k + byteArrayOf(
                (idx ushr 24 and 0xFF).toByte(), (idx ushr 16 and 0xFF).toByte(),
                (idx ushr 8 and 0xFF).toByte(), (idx and 0xFF).toByte(),
            )
            val out = hmac512(c, data)
            k = out.copyOfRange(0, 32)
            c = out.copyOfRange(32, 64)
        }
        return k
    }

    /** Ed25519 public key from a 32-byte private seed. */
    fun publicKey(priv32: ByteArray): ByteArray =
        Ed25519PrivateKeyParameters(priv32, 0).generatePublicKey().encoded

    /** Detached Ed25519 signature of `message` with the 32-byte private seed. */
    fun sign(priv32: ByteArray, message: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        // BouncyCastle uses standard SHA-512 Ed25519, so keys and signatures here differ from
        // Ed25519Blake2b's for the same 32 bytes.
        signer.init(true, Ed25519PrivateKeyParameters(priv32, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }
}
