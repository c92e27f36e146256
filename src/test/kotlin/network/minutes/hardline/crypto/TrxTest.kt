/*
 * Signs TRX and TRC-20 transfers from the test mnemonic's first Tron key and checks each result by
 * hand. The signed Transaction is split into raw_data and signature. The SHA-256 of raw_data must
 * recover the sender's address bytes from the signature, and TxIds.tron must give that same hash
 * as hex.
 */
package network.minutes.hardline.crypto

import java.math.BigInteger
import java.security.MessageDigest
import network.minutes.hardline.hlp.TxIds
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TrxTest {

    private val key = Trx.privKey(Bip39.seed("abandon ".repeat(11) + "about", ""), 0)
    private val payee = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"

    /** Splits Transaction { raw_data = 1; signature = 2 } and checks the signature recovers the sender. */
    private fun assertSignedBySender(tx: ByteArray) {
        // raw_data's length is read as a two-byte protobuf varint after the field tag, so this
        // assumes 128 to 16,383 bytes. For example, 0x85 0x01 gives 5 + 128 = 133.
        val rawLen = tx[1].toInt() and 0x7f or ((tx[2].toInt() and 0x7f) shl 7)
        val raw = tx.copyOfRange(3, 3 + rawLen)
        // The signature is the last 65 bytes: r, s, then the recovery id.
        val sig = tx.copyOfRange(tx.size - 65, tx.size)
        // 0x12 is field 2, length-delimited, right after raw_data.
        assertEquals(0x12, tx[3 + rawLen].toInt())
        val digest = MessageDigest.getInstance("SHA-256").digest(raw)
        // recover must give the same bytes as Secp.ethAddress of the key, which is the 20-byte
        // hash behind the Tron address.
        assertArrayEquals(Secp.ethAddress(key),
            Secp.recover(digest, BigInteger(1, sig.copyOfRange(0, 32)), BigInteger(1, sig.copyOfRange(32, 64)), sig[64].toInt()))
        assertEquals(digest.joinToString("") { "%02x".format(it) }, TxIds.tron(tx))
    }

    @Test fun trxAndUsdtSendsVerifyAgainstTheSender() {
        val ref = byteArrayOf(0x12, 0x34)
        val hash = ByteArray(8) { it.toByte() }
        val now = 1_700_000_000_000L
        assertSignedBySender(Trx.signTransfer(key, payee, 1_500_000, ref, hash, now + 60_000, now).transaction)
        assertSignedBySender(Trx.signTrc20(key, payee, 2_500_000, ref, hash, now + 60_000, now, 30_000_000).transaction)
    }
}
