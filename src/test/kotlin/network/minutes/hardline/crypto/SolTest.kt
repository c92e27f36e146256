/*
 * Signs SOL and USDC sends from the test mnemonic's first Solana account and checks them with
 * BouncyCastle's Ed25519 verifier. verifies reads the wire layout of a one-signature transaction,
 * requires the sender to be its first account key, and verifies the signature over the rest. The
 * SOL txid must equal the base58 of that signature.
 */
package network.minutes.hardline.crypto

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SolTest {

    private val seed = Bip39.seed("abandon ".repeat(11) + "about", "")
    private val nonce = "GfVcyD4kkTrj4bKc7WA9sZCin9JDbdT4Zkd3EittNR1W"
    private val payee = "9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDzYbsfnh8qXyDhxT"

    private fun verifies(raw: ByteArray, pub: ByteArray): Boolean {
        // Byte 0 is the compact signature count and bytes 1..64 are the one signature, so the
        // message starts at 65.
        val message = raw.copyOfRange(65, raw.size)
        // One signature, then the message whose fee payer is the sender and whose blockhash is the nonce.
        assertEquals(1, raw[0].toInt())
        // Message bytes 0..2 are the header and byte 3 is the account-key count, so bytes 4..35
        // hold the first account key, the fee payer.
        assertTrue(message.copyOfRange(4, 36).contentEquals(pub))
        return Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(pub, 0))
            update(message, 0, message.size)
            verifySignature(raw.copyOfRange(1, 65))
        }
    }

    @Test fun solAndUsdcSendsVerifyAgainstTheSender() {
        val pub = Sol.base58Decode(Sol.address(seed, 0))
        // 1,500,000,000 lamports is 1.5 SOL.
        val sol = Sol.signSolSend(seed, payee, 1_500_000_000, nonce, 0)
        assertTrue(verifies(sol.raw, pub))
        assertEquals(Sol.base58Encode(sol.raw.copyOfRange(1, 65)), sol.txid)
        // 2,500,000 is 2.5 USDC at six decimals; the true flag is passed as it stands.
        assertTrue(verifies(Sol.signUsdcSend(seed, payee, 2_500_000, true, nonce, 0).raw, pub))
    }
}
