package network.minutes.hardline.ui

import android.os.Looper
import java.math.BigDecimal
import java.time.Duration
import network.minutes.hardline.line.Line
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.SyncKeys
import network.minutes.hardline.ui.Screens.follow
import network.minutes.hardline.ui.Screens.tap
import network.minutes.hardline.ui.Screens.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreditActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val line = Line { c, n -> ScreeningService.intake(c, n) }

    private fun until(done: () -> Boolean) {
        repeat(100) { Screens.idle(); if (done()) return; Thread.sleep(50) }
    }

    @Test fun linkCreditThenTopUpTwiceByCallShowsEachCreditedAmount() {
        Screens.readyToCall()
        // The line offers top-up by call (capability 0x80); Base was synced before.
        Prefs.setGridCaps(app, 7 or 0x80)
        Prefs.setEvmSync(app, 8453L, Session.address!!, 0L, "1000000000", "1000000", System.currentTimeMillis() / 1000)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("Add credit")
        val credit = home.follow<CreditActivity>()

        credit.tap("Link payment accounts")
        val link = credit.follow<CreditLinkActivity>()
        // The addresses are derived off the main thread.
        until { link.window.decorView.texts().contains("Sign the link") }
        link.tap("Sign the link")
        assertTrue(link.window.decorView.texts().contains("Link code L1." + Session.address!!.removePrefix("0x")))
        assertTrue(SyncKeys.linked(app, Session.address!!))

        // Two top-ups in a row on Base, USDC then ETH: the second signs the next nonce, so it is credited too.
        line.prices["ETH"] = BigDecimal("2500")
        for (eth in listOf(false, true)) {
            credit.tap("Top up by call")
            val top = credit.follow<TopUpActivity>()
            if (eth) top.tap("Pay with")
            top.tap("Pay by call")
            line.answer(app)
            top.tap("Ask for the credit")
            line.answer(app)
            // The screen repaints on the stored result after LiveState's short coalescing wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertTrue(top.window.decorView.texts().contains("The line added \$5.00 to this wallet's prepaid credit."))
            top.tap("Done")
        }
        assertEquals(2L, Prefs.raw(app).getLong(Prefs.evmNonceKey(8453L, Session.address!!), 0L))
    }
}
