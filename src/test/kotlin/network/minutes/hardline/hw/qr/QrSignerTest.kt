/*
 * Connects QrSigner to an AirGapDevice built from the test mnemonic. It checks the account export,
 * ETH, BTC and Solana signing, the Solana message envelope, and the refusal of an answer of the
 * wrong kind. Signatures are checked with the QR package's Crypto helpers: public-key recovery for
 * ETH, a BIP-143 digest of the parsed signed transaction for BTC, and Ed25519 for Solana. acct
 * reads account 0 of a chain from the signer, so each check compares against what the signer
 * itself exported.
 */
package network.minutes.hardline.hw.qr

import java.math.BigInteger
import network.minutes.hardline.crypto.Bip39
import network.minutes.hardline.hw.HwQr
import network.minutes.hardline.hw.HwChain as Chain
import network.minutes.hardline.hw.core.AirGapBadAnswer
import network.minutes.hardline.hw.core.EvmTxCodec
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPaths
import network.minutes.hardline.hw.core.QrProgress
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.core.UtxoCoin
import network.minutes.hardline.hw.core.UtxoInput
import network.minutes.hardline.hw.core.UtxoOutput
import network.minutes.hardline.hw.qr.btc.BtcScript
import network.minutes.hardline.hw.qr.chains.EvmAddress
import network.minutes.hardline.hw.qr.btc.BtcTransaction
import network.minutes.hardline.hw.qr.util.Crypto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QrSignerTest {
    private val device = AirGapDevice(Bip39.seed("abandon ".repeat(11) + "about", ""))
    private val signer = QrSigner.connect(QrDevice.KEYSTONE_3_PRO, device)
    /**
     * The range 0..0 asks for account 0 only, and single fails if any other count comes back.
     */
    private fun acct(c: HwChain) = signer.getAccounts(c, 0..0).single()

    @Test fun exportListsEvmBtcSolAccounts() {
        val listed = HwQr.accounts(signer, QrDevice.KEYSTONE_3_PRO, 0L)
        // BIP-44 / BIP-84 reference addresses of the "abandon ... about" wallet.
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", listed.getValue(Chain.EVM).address)
        assertEquals("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu", listed.getValue(Chain.BTC).address)
        // Exact set equality, so an extra or missing chain fails.
        assertEquals(setOf(Chain.EVM, Chain.BTC, Chain.SOL), listed.keys)
        assertEquals(device.masterFingerprint, signer.masterFingerprint)
    }

    @Test fun signsEthTransaction() {
        val tx = UnsignedTx.Evm(1, BigInteger.ONE, BigInteger.valueOf(21000), ByteArray(20) { 7 },
            BigInteger.TEN.pow(15), fee = UnsignedTx.EvmFee.Eip1559(BigInteger.TEN.pow(10), BigInteger.TEN.pow(9)))
        val sig = signer.sign(HwChain.EVM, tx, HwPaths.account(HwChain.EVM, 0)).ecdsa.single()
        // Recovery from the sighash that EvmTxCodec computes shows the device signed exactly that
        // encoding.
        val pub = Crypto.recover(EvmTxCodec.sighash(tx), sig.r, sig.s, sig.recId)!!
        assertEquals(acct(HwChain.EVM).address, EvmAddress.of(pub))
    }

    @Test fun signsBtcPsbt() {
        val path = HwPaths.account(HwChain.BITCOIN, 0)
        // One 50,000-sat input pays 30,000 to the payee and 19,000 to change at the path whose
        // last index is 1, leaving 1,000 unassigned.
        val tx = UnsignedTx.Utxo(UtxoCoin.BITCOIN, listOf(UtxoInput("ab".repeat(32), 1, 50_000, path)),
            listOf(UtxoOutput.pay("bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4", 30_000),
                UtxoOutput.change(path.withLast(1), 19_000)))
        val signed = signer.sign(HwChain.BITCOIN, tx, path)
        // The digest is built from the transaction the signer returned, not from the request.
        val parsed = BtcTransaction.parse(signed.raw)
        val pub = acct(HwChain.BITCOIN).publicKey!!
        val sig = signed.ecdsa.single()
        // The BIP-143 digest of input 0 needs the spent amount, 50,000, passed in separately.
        assertTrue(Crypto.ecdsaVerify(BtcScript.bip143(parsed, 0, pub, 50_000), sig.r, sig.s, pub))
        assertEquals(2, parsed.outputs.size)
    }

    private fun solSend(message: ByteArray) =
        signer.sign(HwChain.SOLANA, UnsignedTx.Solana(message), HwPaths.account(HwChain.SOLANA, 0))

    @Test fun signsSolMessage() {
        val pub = acct(HwChain.SOLANA).publicKey!!
        // A legacy message: one signer (the fee payer), two accounts, a blockhash, no instructions.
        val message = byteArrayOf(1, 0, 1, 2) + pub + ByteArray(32) { 9 } + ByteArray(32) + byteArrayOf(0)
        // The raw result starts with the signature count, so bytes 1..64 are the signature.
        assertTrue(Crypto.ed25519Verify(pub, message, solSend(message).raw.copyOfRange(1, 65)))
    }

    @Test fun solMessageEnvelopeTakesTheFormatItsLengthAllows() {
        val path = HwPaths.account(HwChain.SOLANA, 0)
        // Byte 0x31 of the envelope is the format: 0 for short ASCII, 2 past 1232 bytes.
        assertEquals(0, signer.signMessage(HwChain.SOLANA, path, "hello".toByteArray()).signedBytes[0x31].toInt())
        // 2000 bytes is past the 1232-byte limit, so the envelope must take format 2.
        val long = signer.signMessage(HwChain.SOLANA, path, ByteArray(2000) { 'a'.code.toByte() })
        assertEquals(2, long.signedBytes[0x31].toInt())
        // The signature covers the whole envelope, not just the message.
        assertTrue(Crypto.ed25519Verify(acct(HwChain.SOLANA).publicKey!!, long.signedBytes, long.signature))
    }

    /**
     * Passes only if AirGapBadAnswer escapes, and the finally block still requires the device's
     * last progress to be Ignored.
     */
    @Test(expected = AirGapBadAnswer::class) fun answerOfWrongKindIsRefused() {
        // Makes the device answer the signing request with an account export.
        device.answerWithExport = true
        try {
            // Header 1, 0, 0, one account key, then 33 bytes: a blockhash and an instruction count
            // of 0.
            solSend(byteArrayOf(1, 0, 0, 1) + acct(HwChain.SOLANA).publicKey!! + ByteArray(33))
        } finally {
            assertTrue(device.lastProgress is QrProgress.Ignored)
        }
    }
}
