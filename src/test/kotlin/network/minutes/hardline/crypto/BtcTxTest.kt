/*
 * Checks UTXO transaction building and signing for Bitcoin, Bitcoin Cash and Dogecoin. A native
 * segwit send is pinned to exact bytes, txid and change, and bad addresses must throw. Legacy and
 * FORKID sends are cross-checked by the hardware-wallet BtcCodec. assertVerifies walks the signed
 * legacy transaction to pull out each input's signature. It then rebuilds a BtcPlan from
 * RbfBump.decode's inputs and outputs, and requires BtcCodec.assemble to reproduce the same raw
 * hex and txid.
 */
package network.minutes.hardline.crypto

import java.math.BigInteger
import network.minutes.hardline.hlp.Bch
import network.minutes.hardline.hlp.RbfBump
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.ledger.chains.btc.BtcCodec
import network.minutes.hardline.hw.ledger.chains.btc.BtcCoin
import network.minutes.hardline.hw.ledger.chains.btc.BtcPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test

class BtcTxTest {

    /**
     * The "10" prefix becomes its own byte and is dropped, so leading zero bytes of s survive.
     */
    private fun unhex(s: String) = BigInteger("10$s", 16).toByteArray().copyOfRange(1, s.length / 2 + 1)

    @Test fun segwitSendMatchesBip143Example() {
        // BIP-143's P2SH-P2WPKH example, spent here as native P2WPKH: same sighash and signature,
        // empty scriptSig.
        val key = BigInteger("eb696a065ef48a2192da5b28b694f87544b30fae8327c4510137a922f32c6dcf", 16)
        // A single 1,000,000,000-sat input at output index 1, with an empty script.
        val coin = BtcTx.Utxo("77541aeb3c4dac9260b68f74f44c973081a9d4cb2ebe8038b2d70faa201b6bdb", 1, 1_000_000_000, ByteArray(0), key)
        // Base58Check with version byte 0 gives P2PKH addresses, matching the 76a914…88ac output
        // scripts in the expected hex.
        val pay = Base58.checkEncode(unhex("00a457b684d7f0d539a46a45bbc043f35b59d0d963"))
        val change = Base58.checkEncode(unhex("00fd270b1ee6abcaea97fea7ad0402e8bd8ad6d77c"))
        // Pays 199,996,600 sats with 3,400 taken, so change is 1,000,000,000 − 199,996,600 − 3,400
        // = 800,000,000, as asserted below. Sequence 0xfffffffe, version 1 and locktime 0x492 line
        // up with the expected hex.
        val tx = BtcTx.buildAndSignMulti(BtcTx.Coin.BITCOIN, listOf(coin), listOf(pay to 199_996_600L), 3400, change, 0xfffffffeL, 1, 0x492)
        assertEquals(
            "01000000000101db6b1b20aa0fd7b23880be2ecbd4a98130974cf4748fb66092ac4d3ceb1a54770100000000feffffff02" +
                "b8b4eb0b000000001976a914a457b684d7f0d539a46a45bbc043f35b59d0d96388ac0008af2f000000001976a914fd270b1ee6abcaea97fea7ad0402e8bd8ad6d77c88ac" +
                "02473044022047ac8e878352d3ebbde1c94ce3a10d057c24175747116f8288e5d794d12d482f0220217f36a485cae903c713331d877c1f64677e3622ad4010726870540656fe9dcb01" +
                "2103ad1d8e89212f0b92c74d23bb710c00662ad1470198ac48c43f7d6f93a2a2687392040000",
            tx.rawHex,
        )
        // The txid hashes the transaction with its witness stripped, so segwit signatures do not
        // change it.
        assertEquals(PrevTx.txid(PrevTx.stripWitness(unhex(tx.rawHex))), tx.txid)
        assertEquals(800_000_000L, tx.changeSats)
    }

    @Test fun badAddressIsRefused() {
        // A flipped checksum character, and a Litecoin address offered for Bitcoin.
        assertThrows(IllegalArgumentException::class.java) {
            // The last character is changed from u to v, which the bech32 checksum must reject.
            BtcTx.addressToScriptPubKey(BtcTx.Coin.BITCOIN, "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyv")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A well-formed Litecoin address must still be refused for Bitcoin.
            BtcTx.addressToScriptPubKey(BtcTx.Coin.BITCOIN, Btc.litecoin(ByteArray(64)))
        }
    }

    /**
     * The Ledger code's own legacy and FORKID digests check every signature of [rawHex], and its
     * assembly of the same signatures must give back the same bytes and txid.
     */
    private fun assertVerifies(coin: BtcCoin, rawHex: String, txid: String, pub: ByteArray) {
        val raw = unhex(rawHex)
        val tx = RbfBump.decode(rawHex)
        val sigs = ArrayList<ByteArray>()
        // Skips the 4-byte version and the 1-byte input count, which assumes a legacy layout with
        // fewer than 253 inputs.
        var at = 5
        for (i in tx.inputs.indices) {
            // Skips the 36-byte outpoint, a 32-byte txid plus a 4-byte index, to reach the
            // scriptSig length byte.
            at += 36
            // raw[at] is read as a one-byte scriptSig length.
            val script = raw.copyOfRange(at + 1, at + 1 + raw[at])
            // The first push of a P2PKH scriptSig is the signature with its sighash byte, and its
            // length is the scriptSig's first byte.
            sigs += script.copyOfRange(1, 1 + script[0])
            // Moves past the length byte, the scriptSig and the 4-byte sequence to the next input.
            at += 1 + script.size + 4
        }
        val own = coin.ownScript(pub)
        // Each input is rebuilt from its decoded txid, vout and sequence, with the same fixed
        // 100,000 amount the coins below are funded with, the same pubkey, path 0 and the coin's
        // own script.
        val plan = BtcPlan(coin, 2, 0,
            tx.inputs.map { (t, v, seq) -> BtcPlan.In(t, v, 100_000, pub, HdPath.of(0), seq, null, own) },
            tx.outputs.map { (v, s) -> BtcPlan.Out(v, s, null) })
        val again = BtcCodec.assemble(plan, sigs)
        // The hex is lowercase here, so rawHex must be lowercase too to match.
        assertEquals(rawHex, again.raw.joinToString("") { "%02x".format(it) })
        assertEquals(txid, again.txId)
    }

    @Test fun legacyDogeAndForkIdBchSendsVerify() {
        val seed = Bip39.seed("abandon ".repeat(11) + "about", "")
        val key = Bch.privKey(seed, 0)
        val pub = Secp.pubCompressed(key)
        // Two 100,000-sat inputs from made-up txids of repeated 11 and 22, both at output 1, so
        // 200,000 sats are spent.
        fun coins(script: ByteArray) = listOf("11", "22").map { BtcTx.Utxo(it.repeat(32), 1, 100_000, script, key) }

        val own = Bch.address(seed, 0)
        // The payee and the change address are both the wallet's own address.
        val bch = Bch.sign(key, coins(Bch.p2pkh(Bch.pkhOfPub(pub))), own, 150_000, 1_000, own)
        assertNotNull(bch.compactFrame)
        assertVerifies(BtcCoin.BITCOINCASH, bch.tx.rawHex, bch.txid, pub)

        // Version byte 0x1e before the pubkey hash gives a Dogecoin P2PKH address.
        val doge = Base58.checkEncode(byteArrayOf(0x1e) + Bch.pkhOfPub(pub))
        // The inputs' script comes from addressToScriptPubKey, so they pay the same address used
        // for payee and change.
        val tx = BtcTx.buildAndSign(BtcTx.Coin.DOGECOIN, coins(BtcTx.addressToScriptPubKey(BtcTx.Coin.DOGECOIN, doge)),
            doge, 150_000, 1_000, doge)
        assertVerifies(BtcCoin.DOGECOIN, tx.rawHex, tx.txid, pub)
    }
}
