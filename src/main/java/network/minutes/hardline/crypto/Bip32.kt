package network.minutes.hardline.crypto

import java.math.BigInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * BIP-32 private derivation on secp256k1 from a BIP-39 seed ("Bitcoin seed" master key). A path
 * index with bit 0x8000_0000 set is hardened.
 */
object Bip32 {

    private const val HARDENED = 0x80000000L

    /** A derived private key and its chain code. */
    class Node(val key: BigInteger, val chainCode: ByteArray)

    fun derivePath(seed: ByteArray, path: LongArray): Node {
        var node = split(hmac512("Bitcoin seed".toByteArray(), seed))
        for (index in path) {
            // Hardened children hash 0x00 || key, normal ones the compressed public key; both
            // append the 32-bit big-endian index.
            val data = (if (index and HARDENED != 0L) byteArrayOf(0) + be32(node.key) else Secp.pubCompressed(node.key)) +
                ByteArray(4) { ((index ushr (24 - 8 * it)) and 0xFF).toByte() }
            val child = split(hmac512(node.chainCode, data))
            node = Node(child.key.add(node.key).mod(Secp.domain.n), child.chainCode)
        }
        return node
    }

    /** Ethereum key of account [index]: m/44'/60'/0'/0/index. */
    fun ethKey(seed: ByteArray, index: Long): BigInteger =
        derivePath(seed, longArrayOf(44L or HARDENED, 60L or HARDENED, HARDENED, 0L, index)).key

    private fun split(i: ByteArray) = Node(BigInteger(1, i.copyOfRange(0, 32)), i.copyOfRange(32, 64))

    private fun be32(k: BigInteger): ByteArray {
        val b = k.toByteArray()
        return if (b.size >= 32) b.copyOfRange(b.size - 32, b.size) else ByteArray(32 - b.size) + b
    }

    private fun hmac512(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(key, "HmacSHA512"))
        return mac.doFinal(data)
    }
}
