package network.minutes.hardline.hw

import java.math.BigInteger
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.hw.core.EvmTxCodec
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwPaths
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.core.UtxoCoin
import network.minutes.hardline.hw.core.UtxoInput
import network.minutes.hardline.hw.core.UtxoOutput
import network.minutes.hardline.hw.ledger.crypto.Bech32
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.crypto.Secp256k1
import network.minutes.hardline.hw.ledger.util.Bytes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** The sends the hardware-wallet tests sign, and the phone-independent check of what comes back. */
object HwSends {
    val seed = ByteArray(32) { (it * 7).toByte() }
    private const val PAYEE = "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4"

    val eth = UnsignedTx.Evm(1, BigInteger.ONE, BigInteger.valueOf(21_000), ByteArray(20) { 7 },
        BigInteger.TEN.pow(17), fee = UnsignedTx.EvmFee.Eip1559(BigInteger.TEN.pow(10), BigInteger.TEN.pow(9)))

    /** Reads [signer]'s first BTC account, which must be [keys]' own, and signs a send from it that must verify. */
    fun assertBtcAccountAndSend(signer: HardwareSigner, keys: DeviceKeys) {
        val path = HwPaths.account(HwChain.BITCOIN, 0)
        val account = signer.getAccounts(HwChain.BITCOIN, listOf(path)).single()
        assertEquals(keys.btcAddress(path.indices), account.address)
        val send = btc(account)
        assertBtcFrom(keys, account, send, signer.sign(HwChain.BITCOIN, send, path))
    }

    /** 60,000 sats to a payee and 39,000 back to change, spending 100,000 that a made-up transaction paid [account]. */
    private fun btc(account: HwAccount): UnsignedTx.Utxo {
        val script = byteArrayOf(0, 0x14) + Hashes.hash160(account.publicKey!!)
        val prev = Bytes.le32(2) + Bytes.varint(1) + ByteArray(32) { 1 } + Bytes.le32(0) + byteArrayOf(0) + Bytes.le32(0xFFFFFFFFL) +
            Bytes.varint(1) + Bytes.le64(100_000) + Bytes.varint(script.size) + script + Bytes.le32(0)
        val txid = Bytes.hex(Hashes.dsha256(prev).reversedArray())
        val change = HdPath(account.path.indices.copyOf().also { it[3] = 1 })
        return UnsignedTx.Utxo(UtxoCoin.BITCOIN, listOf(UtxoInput(txid, 0, 100_000, account.path, 0xFFFFFFFDL, prev)),
            listOf(UtxoOutput.pay(PAYEE, 60_000), UtxoOutput.change(change, 39_000)), version = 2)
    }

    /** The ETH signature recovers the account's address. */
    fun assertEthFrom(account: HwAccount, signed: SignedTx) {
        val sig = signed.ecdsa.single()
        val from = Secp.recover(EvmTxCodec.sighash(eth), sig.r, sig.s, sig.recId)!!
        assertEquals(account.address.lowercase(), "0x" + Bytes.hex(from))
    }

    /** Each BTC input's signature verifies against the account key over its BIP-143 digest ([keys]: the device's). */
    private fun assertBtcFrom(keys: DeviceKeys, account: HwAccount, tx: UnsignedTx.Utxo, signed: SignedTx) {
        val spend = DeviceKeys.Spend(tx.version, tx.lockTime)
        tx.inputs.forEach { spend.ins += DeviceKeys.Spend.In(Bytes.unhex(it.txid).reversedArray(), it.vout.toLong(), it.amountSats, it.sequence, it.path.indices) }
        tx.outputs.forEach { spend.outs += it.amountSats to (it.address?.let { a -> Bech32.segwitScript("bc", a) } ?: keys.ownScript(it.changePath!!.indices)) }
        signed.ecdsa.forEachIndexed { i, sig -> assertTrue(Secp256k1.verify(spend.sighash(keys, i), sig.r, sig.s, account.publicKey!!)) }
        assertEquals(tx.inputs.size, signed.ecdsa.size)
    }
}
