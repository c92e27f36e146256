package network.minutes.hardline.crypto

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BtcTxTest {

    private fun unhex(s: String) = BigInteger("10$s", 16).toByteArray().copyOfRange(1, s.length / 2 + 1)

    @Test fun segwitSendMatchesBip143Example() {
        // BIP-143's P2SH-P2WPKH example, spent here as native P2WPKH: same sighash and signature,
        // empty scriptSig.
        val key = BigInteger("eb696a065ef48a2192da5b28b694f87544b30fae8327c4510137a922f32c6dcf", 16)
        val coin = BtcTx.Utxo("77541aeb3c4dac9260b68f74f44c973081a9d4cb2ebe8038b2d70faa201b6bdb", 1, 1_000_000_000, ByteArray(0), key)
        val pay = Base58.checkEncode(unhex("00a457b684d7f0d539a46a45bbc043f35b59d0d963"))
        val change = Base58.checkEncode(unhex("00fd270b1ee6abcaea97fea7ad0402e8bd8ad6d77c"))
        val tx = BtcTx.buildAndSignMulti(BtcTx.Coin.BITCOIN, listOf(coin), listOf(pay to 199_996_600L), 3400, change, 0xfffffffeL, 1, 0x492)
        assertEquals(
            "01000000000101db6b1b20aa0fd7b23880be2ecbd4a98130974cf4748fb66092ac4d3ceb1a54770100000000feffffff02" +
                "b8b4eb0b000000001976a914a457b684d7f0d539a46a45bbc043f35b59d0d96388ac0008af2f000000001976a914fd270b1ee6abcaea97fea7ad0402e8bd8ad6d77c88ac" +
                "02473044022047ac8e878352d3ebbde1c94ce3a10d057c24175747116f8288e5d794d12d482f0220217f36a485cae903c713331d877c1f64677e3622ad4010726870540656fe9dcb01" +
                "2103ad1d8e89212f0b92c74d23bb710c00662ad1470198ac48c43f7d6f93a2a2687392040000",
            tx.rawHex,
        )
        assertEquals(PrevTx.txid(PrevTx.stripWitness(unhex(tx.rawHex))), tx.txid)
        assertEquals(800_000_000L, tx.changeSats)
    }

    @Test fun badAddressIsRefused() {
        // A flipped checksum character, and a Litecoin address offered for Bitcoin.
        assertThrows(IllegalArgumentException::class.java) {
            BtcTx.addressToScriptPubKey(BtcTx.Coin.BITCOIN, "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyv")
        }
        assertThrows(IllegalArgumentException::class.java) {
            BtcTx.addressToScriptPubKey(BtcTx.Coin.BITCOIN, Btc.litecoin(ByteArray(64)))
        }
    }
}
