package network.minutes.hardline.ui

import android.app.Activity
import android.app.role.RoleManager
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
import org.robolectric.annotation.Config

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
        // The read is kept in History, under its balance reads.
        home.tap("History")
        val h = home.follow<HistoryActivity>()
        h.tap("Show")
        h.tap("Balance reads", sheet = true)
        assertTrue(h.window.decorView.texts().contains("Balance read · ETH By phone"))
    }

    @Test fun aNewSimAsksWhetherTheSavedNumberStillHolds() {
        Prefs.setFlashCallbackNumber(app, "+447700900123")
        Prefs.setNumberSimPrint(app, "an earlier SIM")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("Balance")
        val a = home.follow<BalanceActivity>()
        a.findViewById<TextView>(R.id.phoneBtn).performClick()
        // Keeping the number takes the new SIM as its own and goes on with the call.
        a.tap(app.getString(R.string.mynum_still_yes), sheet = true)
        assertEquals(MyNumber.simPrint(a), Prefs.numberSimPrint(app))
        assertEquals(1, calls().size)
    }

    // Instrumented, the app reads the looper's clock as its wall clock.
    @Config(instrumentedPackages = ["network.minutes.hardline"])
    @Test fun balanceByCallWithNoCallBack() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("Balance")
        val a = home.follow<BalanceActivity>()
        a.findViewById<TextView>(R.id.phoneBtn).performClick()
        // Silence: asked again 100 s after each call, twice, then the read has failed.
        idle(301_000)
        assertEquals(3, calls().size)
        assertEquals("No call back came. Try again, or read it on a web page.", a.findViewById<TextView>(R.id.status).text.toString())
    }

    @Test fun evmSyncByCall() {
        line.nonces[1L to Session.address!!] = 7L
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        roles.removeHeldRole(RoleManager.ROLE_CALL_SCREENING)
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("Ethereum")
        val asset = home.follow<AssetActivity>()
        asset.tap("Sync")
        val a = asset.follow<SyncActivity>()
        a.findViewById<TextView>(R.id.callSync).performClick()
        // Without the call-screening role, the permissions screen's sync flow asks for it, then the call goes on.
        val ask = shadowOf(a).nextStartedActivityForResult
        val perm = Robolectric.buildActivity(PermissionsActivity::class.java, ask.intent).setup().get()
        perm.tap("Continue")
        perm.tap("Continue", sheet = true)
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        shadowOf(perm).receiveResult(shadowOf(perm).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(perm.isFinishing)
        shadowOf(a).receiveResult(ask.intent, shadowOf(perm).resultCode, null)
        line.answer(app)
        // The send side signs with what the sync stored: nonce 7 under tier 2's 5 gwei cap.
        assertEquals(7L, EvmCall.build(app, 1L, "02", ByteArray(20), BigInteger.ONE, ByteArray(0), 21000).nonce)
        assertEquals("5000000000", Prefs.evmMaxFee(app, 1L, Session.address!!))
        // The echo came back to this phone: delivery is proven for the credit-link checks.
        assertTrue(LinkCheck.proven(app, Session.address!!).isNotEmpty())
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
