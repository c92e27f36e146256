package network.minutes.hardline.ui

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import java.math.BigDecimal
import java.time.Duration
import network.minutes.hardline.R
import network.minutes.hardline.line.Line
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.Screens.all
import network.minutes.hardline.ui.Screens.follow
import network.minutes.hardline.ui.Screens.tap
import network.minutes.hardline.ui.Screens.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Swaps by call from Home's swap tab, answered by the line's stand-in. */
@RunWith(RobolectricTestRunner::class)
class SwapActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val line = Line { c, n -> ScreeningService.intake(c, n) }
    private val me = "0x9858effd232b4033e47d90003d41ec34ecaeda94"

    @Before fun wallet() {
        Screens.readyToCall()
        // The line's dial plan says it takes swaps.
        Prefs.setGridCaps(app, Prefs.gridCaps(app) or 0x10)
        line.prices["ETH"] = BigDecimal(3000); line.prices["USDC"] = BigDecimal.ONE
    }

    private fun idle(secs: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs))

    /** The newest sheet still open. */
    private fun sheet(): View = ShadowDialog.getShownDialogs().last { (it as Dialog).isShowing }.window!!.decorView

    private fun Activity.tapOn(label: String) {
        val hits = sheet().all(label)
        val v = hits.firstOrNull { it.isClickable } ?: hits.firstNotNullOfOrNull { h ->
            generateSequence(h) { it.parent as? View }.firstOrNull { it.isClickable } } ?: error("no '$label' in: ${sheet().texts()}")
        v.performClick(); idle()
    }

    /** Home's swap tab on Ethereum, [sell] for [buy], [amount] typed and priced by call. */
    private fun priced(sell: String, buy: String, amount: String): SwapActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.t_swap).performClick()
        val swap = home.follow<SwapActivity>()
        swap.tap(swap.window.decorView.all("Change", true).first().contentDescription.toString())
        swap.tapOn("Change"); swap.tapOn("Ethereum"); swap.tapOn(sell)
        swap.tap(swap.window.decorView.all("Change", true).last().contentDescription.toString())
        swap.tapOn(buy)
        amount.forEach { swap.tap("$it") }
        swap.tap("Get a price (10 cents)")
        line.answer(app); idle(2)
        return swap
    }

    @Test fun ethToUsdcIsQuotedFlaggedAndRefusedWhileTheFeeIsAPlaceholder() {
        line.balances[me] = BigDecimal("0.5")
        val swap = priced("ETH", "USDC", "1")
        // 1 ETH at 3000 less the 0.3% pool fee and the 0.5% swap fee.
        val shown = swap.window.decorView.texts()
        assertTrue(shown, shown.contains("2,976") && shown.contains("You may not have enough ETH"))
        swap.tap("Swap settings")
        // 20% is past the 10% ceiling: the box is marked in error, with the rule's own sentence.
        val custom = sheet().all("Custom, 0.05% to 10%").first() as EditText
        custom.setText("20"); idle()
        assertEquals(R.drawable.field_error, shadowOf(custom.background).createdFromResId)
        assertTrue(sheet().texts().contains("The highest is 10%."))
        // Someone else's address, then this wallet's own: Done waits until the box names someone else.
        swap.tapOn("Receive to another address")
        val to = sheet().all("0x\u2026 the address that gets the coins").first() as EditText
        to.setText("0x" + "07".repeat(20)); idle()
        to.setText(me); idle()
        swap.tapOn("Done")
        assertTrue(sheet().texts(), sheet().texts().contains("That's this wallet"))
        swap.tapOn("Receive to another address")
        swap.tapOn("Auto"); swap.tapOn("Done")
        swap.tap("Review swap")
        val review = sheet().texts()
        assertTrue(review, review.contains("You get at least") && review.contains("0.5% · 14.955"))
        swap.tapOn("Hold to swap")
        assertTrue(swap.window.decorView.texts().contains("Not signed."))
        // No call carried it: the last call is still the price request.
        assertTrue(line.lastFrame(app)!!.startsWith("89"))
    }

    /** The last History record. */
    private fun last() = History.snapshot(app).let { it.getJSONObject(it.length() - 1) }

    @Test fun wrapIsPlacedByCallAndTheSwappedReplyMarksItDone() {
        line.balances[me] = BigDecimal.ONE
        val swap = priced("ETH", "WETH", "0.1")
        swap.tap("Review wrap")
        swap.tapOn("Hold to wrap")
        val call = swap.follow<SwapCallActivity>()
        // A compact frame (activity 7) on Ethereum (02), answered "swapped" with the 0.1 WETH that came out.
        assertTrue(line.lastFrame(app)!!.startsWith("1702"))
        line.answer(app); idle(2)
        assertTrue(call.window.decorView.texts().contains("Wrapped. You got 0.1 WETH."))
        assertEquals("wrap" to "included", last().getString("swapKind") to last().getString("status"))
    }

    @Test fun anAllowanceGivenForASwapIsListedAndRemovedInTokenPermissions() {
        val swap = priced("USDC", "ETH", "100")
        swap.tap("Review swap")
        swap.tapOn("Hold to allow USDC")
        // An allowance pays nothing: the call screen says what it lets Uniswap move.
        val shown = swap.follow<SwapCallActivity>().window.decorView.texts()
        assertTrue(shown, shown.contains("Lets Uniswap move") && !shown.contains("You pay"))
        line.answer(app); idle(2)
        assertEquals("approve" to "included", last().getString("swapKind") to last().getString("status"))
        // The next quote sees the allowance given: the review goes on to the swap, not to allowing again.
        "⌫⌫5".forEach { swap.tap("$it") }
        swap.tap("Get a price (10 cents)")
        line.answer(app); idle(2)
        swap.tap("Review swap")
        assertTrue(sheet().texts(), sheet().texts().contains("Hold to swap"))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.t_more).performClick()
        val settings = home.follow<SettingsActivity>()
        settings.tap("Token permissions")
        assertTrue(sheet().texts().contains("USDC Uniswap router on Ethereum"))
        settings.tapOn("Remove")
        settings.tapOn("Hold to remove")
        settings.follow<SwapCallActivity>()
        line.answer(app); idle(2)
        assertEquals("revoke" to "included", last().getString("swapKind") to last().getString("status"))
        settings.tap("Token permissions")
        assertTrue(sheet().texts().contains("You haven't allowed any token yet."))
    }
}
