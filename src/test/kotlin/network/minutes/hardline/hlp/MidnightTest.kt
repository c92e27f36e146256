package network.minutes.hardline.hlp

import network.minutes.hardline.crypto.Bip39
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MidnightTest {

    private val seed = Bip39.seed("abandon ".repeat(11) + "about", "")

    @Test fun nightSendIsSignedThroughTheNativeLibrary() {
        val priv = Midnight.privKey(seed, 0)
        val coins = listOf(Midnight.Coin("11".repeat(32), 0, 3_000_000), Midnight.Coin("22".repeat(32), 1, 1_000_000))
        val payee = Midnight.payeeBytes(Midnight.address(seed, 1))!!
        val ttl = Midnight.ttlAt(Midnight.CLOCK_FLOOR)!!
        val s = Midnight.sign(priv, coins, payee, 3_500_000, ttl)!!
        assertEquals(500_000L, s.change)
        assertEquals(1L, s.changeNo)
        // Either frame the send dials names the intent hash that the line's echo confirms.
        assertEquals(s.txidHex, TxIds.forFrame(Midnight.compactFrame(s)))
        assertEquals(s.txidHex, TxIds.forFrame(Midnight.rawFrame(s)!!))
        // More than the coins hold is not signed.
        assertNull(Midnight.sign(priv, coins, payee, 4_000_001, ttl))
    }
}
