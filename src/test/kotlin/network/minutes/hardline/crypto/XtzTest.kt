/*
 * Signs a Tezos transfer that also reveals the sender's key and verifies it by hand. The forged
 * bytes are the raw result minus its 64-byte signature. They are prefixed with watermark byte 3,
 * hashed with 256-bit BLAKE2b, and checked with Ed25519 against the account's public key. The txid
 * must equal Xtz.opHash of the signed bytes.
 */
package network.minutes.hardline.crypto

import java.math.BigInteger
import network.minutes.hardline.hlp.AcctChains
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class XtzTest {

    @Test fun transferWithRevealVerifiesAgainstTheSender() {
        val seed = Bip39.seed("abandon ".repeat(11) + "about", "")
        val own = AcctChains.address(AcctChains.Chain.XTZ, seed, 0)
        // The state's flags and counters are passed as they stand. This state must lead signXtz to
        // put a reveal before the transfer, as the 0x6b check below requires.
        val state = AcctChains.XtzState(own, false, true, true, true, BigInteger.valueOf(41), ByteArray(32) { 7 },
            5_000_000, BigInteger.valueOf(9_000_000), 1_000, 2_000, 300, 400, 1_100)
        val payee = AcctChains.parsePayee(AcctChains.Chain.XTZ, "tz1VQA4RP4fLjEEMW2FR4pE9kAg5abb5h5GL")!!
        val signed = AcctChains.signXtz(seed, 0, state, payee, 1_500_000)
        // Drops the trailing 64-byte Ed25519 signature to leave the forged operation.
        val forged = signed.raw.copyOfRange(0, signed.raw.size - 64)
        // Branch, then the reveal (0x6b) and the transaction (0x6c) from the own tz1 account.
        assertEquals(0x6b, forged[32].toInt())
        val watermarked = byteArrayOf(3) + forged
        // The signature covers the 32-byte BLAKE2b digest of the watermarked bytes, not the bytes
        // themselves.
        val digest = ByteArray(32).also { Blake2bDigest(256).apply { update(watermarked, 0, watermarked.size) }.doFinal(it, 0) }
        assertTrue(Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(Ed25519Hd.publicKey(Xtz.privateKey(seed, 0)), 0))
            update(digest, 0, 32)
            verifySignature(signed.raw.copyOfRange(signed.raw.size - 64, signed.raw.size))
        })
        assertEquals(Xtz.opHash(signed.raw), signed.txid)
    }
}
