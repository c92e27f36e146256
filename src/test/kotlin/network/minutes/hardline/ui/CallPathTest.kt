package network.minutes.hardline.ui

import android.content.Intent
import android.os.Looper
import android.telecom.TelecomManager
import android.widget.TextView
import java.math.BigDecimal
import java.math.BigInteger
import java.time.Duration
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Btc
import network.minutes.hardline.hlp.EvmCall
import network.minutes.hardline.line.Line
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.Screens.follow
import network.minutes.hardline.ui.Screens.tap
import network.minutes.hardline.ui.Screens.texts
import network.minutes.hardline.ui.kit.EchoRetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Requests to the line by call from the app's screens, answered by the line's stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallPathTest {
    private val app = RuntimeEnvironment.getApplication()
    private val line = Line { c, n -> ScreeningService.intake(c, n) }

    @Before fun wallet() {
        Screens.readyToCall()
    }

    private fun calls() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun balanceByCall() {
        line.balances[Session.address!!] = BigDecimal("1.5")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("Balance")
        val a = home.follow<BalanceActivity>()
        a.findViewById<TextView>(R.id.phoneBtn).performClick()
        // The line hears a garbled frame: not read (CRC), and the request is asked again.
        val frame = line.lastFrame(app)!!
        ScreeningService.intake(app, line.reply(frame.dropLast(1) + ((frame.last() - '0' + 1) % 10)))
        assertEquals(1, EchoRetry.rejectReason(app))
        idle(5000)
        assertEquals(2, calls().size)
        line.answer(app)
        idle(500)
        assertEquals("1.5 ETH", a.findViewById<TextView>(R.id.bal).text.toString())
        // USDC on Ethereum: the figure the token holds for the wallet, not the ETH one.
        line.tokenBalances["0xa0b86991c6218b36c1d19d4a2e9eb0ce3606eb48 ${Session.address}"] = BigInteger.valueOf(25_500_000)
        val usdc = Robolectric.buildActivity(BalanceActivity::class.java,
            Intent().putExtra("coinTicker", "USDC").putExtra("coinNetwork", "Ethereum")).setup().get()
        usdc.findViewById<TextView>(R.id.phoneBtn).performClick()
        line.answer(app)
        idle(500)
        assertEquals("25.5 USDC", usdc.findViewById<TextView>(R.id.bal).text.toString())
    }

    @Test fun evmSyncByCall() {
        line.nonces[1L to Session.address!!] = 7L
        val a = Robolectric.buildActivity(SyncActivity::class.java,
            Intent().putExtra("chainId", 1L).putExtra("network", "Ethereum")).setup().get()
        a.findViewById<TextView>(R.id.callSync).performClick()
        line.answer(app)
        // The send side signs with what the sync stored: nonce 7 under tier 2's 5 gwei cap.
        assertEquals(7L, EvmCall.build(app, 1L, "02", ByteArray(20), BigInteger.ONE, ByteArray(0), 21000).nonce)
        assertEquals("5000000000", Prefs.evmMaxFee(app, 1L, Session.address!!))
    }

    @Test fun callBackWithoutRequestRings() {
        assertFalse(ScreeningService.intake(app, "80080000072"))
    }

    @Test fun fullStateSyncByCall() {
        line.coins[Btc.litecoin(Session.seed!!)] = listOf(Line.Coin("5e".repeat(32), 0, 50_000_000L))
        val a = Robolectric.buildActivity(LitecoinSendActivity::class.java,
            Intent().putExtra("to", Btc.litecoin(Session.seed!!, 1)).putExtra("sats", 10_000_000L)).setup().get()
        a.findViewById<TextView>(R.id.callSyncBtn).performClick()
        assertTrue(line.lastFrame(app)!!.startsWith("9813"))
        line.answer(app)
        idle(500)
        // The coin came back as a series of calls, and the send is signed from it, ready to confirm.
        assertTrue(Screens.top().texts().contains("Send 0.1 LTC"))
    }
}
