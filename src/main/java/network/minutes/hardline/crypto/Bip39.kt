package network.minutes.hardline.crypto

import java.text.Normalizer
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

/**
 * BIP-39 mnemonic to seed: PBKDF2-HMAC-SHA512, 2048 rounds, salt "mnemonic" + passphrase, both
 * NFKD-normalized UTF-8. The phrase's checksum is checked elsewhere (Ada.entropyFromMnemonic).
 */
object Bip39 {

    /** The 64-byte wallet seed for [mnemonic] and [passphrase] ("" for none). */
    fun seed(mnemonic: String, passphrase: String): ByteArray {
        val gen = PKCS5S2ParametersGenerator(SHA512Digest())
        gen.init(nfkd(mnemonic), nfkd("mnemonic$passphrase"), 2048)
        return (gen.generateDerivedParameters(512) as KeyParameter).key
    }

    /** The phrase for [entropy] (16 bytes: 12 words, 32: 24) from the 2048-word [list]: the entropy
     *  bits, then the first length/32 bits of its SHA-256, read 11 bits a word. */
    fun mnemonic(entropy: ByteArray, list: List<String>): String {
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(entropy)
        val bits = (entropy + hash).joinToString("") { Integer.toBinaryString(it.toInt() and 0xff).padStart(8, '0') }
            .take(entropy.size * 8 + entropy.size / 4)
        return bits.chunked(11).joinToString(" ") { list[it.toInt(2)] }
    }

    private fun nfkd(s: String): ByteArray = Normalizer.normalize(s, Normalizer.Form.NFKD).toByteArray(Charsets.UTF_8)
}
