package network.minutes.hardline.hw.bitbox02.noise

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * A Noise CipherState for ChaChaPoly: key [k] and a message counter, the nonce being 4 zero bytes
 * and the counter little-endian. Each encrypt or decrypt uses the next nonce.
 */
class CipherState(private val k: ByteArray) {
    private var n = 0L

    fun encrypt(plaintext: ByteArray, ad: ByteArray = ByteArray(0)): ByteArray = run(true, plaintext, ad)

    /** Throws IllegalArgumentException when the tag does not verify. */
    fun decrypt(ciphertext: ByteArray, ad: ByteArray = ByteArray(0)): ByteArray = try {
        run(false, ciphertext, ad)
    } catch (e: InvalidCipherTextException) {
        throw IllegalArgumentException("bad tag")
    }

    private fun run(encrypt: Boolean, input: ByteArray, ad: ByteArray): ByteArray {
        val nonce = ByteArray(12)
        for (i in 0 until 8) nonce[4 + i] = (n ushr (8 * i)).toByte()
        n++
        val c = ChaCha20Poly1305()
        c.init(encrypt, AEADParameters(KeyParameter(k), 128, nonce, ad))
        val out = ByteArray(c.getOutputSize(input.size))
        val len = c.processBytes(input, 0, input.size, out, 0)
        c.doFinal(out, len)
        return out
    }
}
