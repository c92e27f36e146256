package network.minutes.hardline.crypto

import org.junit.Assert.assertEquals
import org.junit.Test

class Bip32Test {

    private val abandon = "abandon ".repeat(11) + "about"

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test fun seedFromPhraseAndPassphrase() {
        // BIP-39 reference vector (passphrase "TREZOR").
        assertEquals(
            "c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e53495531f09a6987599d18264c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04",
            hex(Bip39.seed(abandon, "TREZOR")),
        )
    }

    @Test fun phraseGivesBip84Address() {
        // BIP-84 reference vector: m/84'/0'/0'/0/0 of the "abandon ... about" wallet.
        assertEquals("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu", Btc.bitcoin(Bip39.seed(abandon, "")))
    }
}
