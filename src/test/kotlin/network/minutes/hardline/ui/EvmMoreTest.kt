/*
 * Drives the EVM screens reached from Send's More ways sheet, and the contract read reached from
 * Settings, under Robolectric, and checks either what the fake line recorded or what the screen
 * shows. Each test starts from the wallet that readyToCall leaves. moreWay builds Home and Send
 * and follows the way tapped on the sheet. place fills fields, taps through review and the hold
 * sheet, advances the main looper, then lets the line answer and advances again. The line can
 * answer only after the call has been placed and the looper has run, so these steps keep that
 * order.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.math.BigInteger
import java.time.Duration
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Eip1559
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.line.Line
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.SwapStore
import network.minutes.hardline.ui.Screens.follow
import network.minutes.hardline.ui.Screens.tap
import network.minutes.hardline.ui.Screens.texts
import network.minutes.hardline.ui.Screens.top
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The EVM jobs beside a send, from Home: a smart-account user operation, a permit, a rail import, a contract read. */
@RunWith(RobolectricTestRunner::class)
class EvmMoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The fake line hands each (c, n) it answers to ScreeningService.intake, so the app sees the
     * answer through the same entry point the tests rely on.
     */
    private val line = Line { c, n -> ScreeningService.intake(c, n) }
    /**
     * Kept lowercase because the line's maps are keyed by this exact string joined with own(),
     * which is lowercased too; a checksummed spelling would miss the key.
     */
    private val usdc = "0x833589fcd6edb6e08f4c7c32d4f71b54bda02913"

    @Before fun wallet() = Screens.readyToCall()

    /**
     * With the default of zero the clock stays put and only tasks already due run; idle(3) moves
     * the clock three seconds so delayed work such as the hold and call placement also runs.
     */
    private fun idle(secs: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs))

    /**
     * Collects EditTexts depth first, and place indexes into this order, so adding or moving a
     * field on a screen shifts every later index.
     */
    private fun fields(v: View): List<EditText> = if (v is EditText) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { fields(g.getChildAt(it)) } } ?: emptyList()

    private fun own() = Session.address!!.lowercase()

    /** Home, Send, More ways, [way]: the screen it opens. */
    private inline fun <reified T : Activity> moreWay(way: String): T {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("Send")
        // nextStartedActivity removes the intent from the queue, so it is read once here and Send
        // is built with whatever extras Home put on it.
        val send = Robolectric.buildActivity(SendActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val s = send.get()
        // The sheet needs a looper pass to show before tap(sheet = true) looks for the way on
        // top().
        s.findViewById<View>(R.id.moreWays).performClick(); idle()
        s.tap(way, sheet = true)
        // Send goes to the background under the screen it opened, as it does on a phone.
        return s.follow<T>().also { send.pause() }
    }

    /** Fills [a]'s fields by position, reviews, holds to place the call, and lets the line answer it. */
    private fun place(a: Activity, vararg values: Pair<Int, String>) {
        val f = fields(a.window.decorView)
        // An index past the screen's field count throws here rather than skipping the value.
        for ((i, v) in values) f[i].setText(v)
        a.tap("Review and place call")
        a.tap("Hold to place call", sheet = true)
        // Three seconds covers the hold and the call; the extra second after the answer lets the
        // screen repaint on the result.
        idle(3)
        line.answer(app); idle(1)
    }

    @Test fun smartAccountUserOperation() {
        // Twenty repeated bytes give a well-formed 40-hex-digit address; the line learns its owner
        // in the next line.
        val account = "0x" + "5a".repeat(20)
        line.accountOwners[account] = own()
        val a = moreWay<SmartAccountSendActivity>("Send from a smart account")
        // Field 3 is skipped and keeps whatever the screen put there.
        place(a, 0 to account, 1 to "0x" + "22".repeat(20), 2 to "0.01", 4 to "2000000000", 5 to "1000000000")
        // The line relays it only when it recovers to the account's owner, the wallet.
        assertTrue(a.window.decorView.texts(), a.window.decorView.texts().contains("Confirmed on Base"))
    }

    @Test fun permitGrantsTheAllowance() {
        // Without this name and version pair for usdc, the line has no permit domain to check the
        // signature against.
        line.permitDomains[usdc] = "USD Coin" to "2"
        val spender = "0x" + "33".repeat(20)
        val a = moreWay<AuthorizeActivity>("Sign a token permit")
        place(a, 1 to "2", 3 to spender, 4 to "25")
        // The typed 25 is stored as 25,000,000 base units, a factor of 10^6; the key is token,
        // owner and spender joined by spaces.
        assertEquals(BigInteger.valueOf(25_000_000), line.allowances["$usdc ${own()} $spender"])
    }

    @Test fun railImportCarriesASignedTransaction() {
        // A fixed signed transaction whose hex stands in for what the scanner would read.
        val raw = Eip1559.signedRaw(8453, 0, BigInteger.ONE, BigInteger.TEN, 21_000, Hlp.hex("44".repeat(20)),
            BigInteger.TEN.pow(15), ByteArray(0), BigInteger.valueOf(7))
        val r = moreWay<RailImportActivity>("Carry a signed transaction")
        r.findViewById<View>(R.id.railScan).performClick()
        // Answers the scan screen the button started with OK and the hex under "qr", as
        // onActivityResult would receive it.
        shadowOf(r).receiveResult(shadowOf(r).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("qr", Hlp.toHex(raw)))
        r.findViewById<View>(R.id.railPlace).performClick(); idle(3)
        line.answer(app); idle(1)
        val status = r.findViewById<TextView>(R.id.status).text.toString()
        assertTrue(status, status.startsWith("Confirmed, included on Base"))
    }

    @Test fun contractReadShowsTheResult() {
        // Both are set before Home is built, so the screens read them on creation.
        Prefs.setGridCaps(app, 7 or 0x10)
        SwapStore.setDevTools(app, true)
        // 1,234,500,000 base units over 10^6 is 1234.5, which the screen shows as "1,234.5".
        line.tokenBalances["$usdc ${own()}"] = BigInteger.valueOf(1_234_500_000)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.t_more).performClick()
        val s = home.follow<SettingsActivity>()
        s.tap(app.getString(R.string.set_contract))
        val c = s.follow<ContractCallActivity>()
        fields(c.window.decorView)[0].setText(usdc)
        c.tap("Type a function")
        // The signature is typed on the sheet, so its field is looked up under top() rather than
        // the screen.
        fields(top())[0].setText("balanceOf(address owner) view returns (uint256)")
        c.tap("Continue", sheet = true)
        // After Continue the screen's first field is the function's owner argument.
        fields(c.window.decorView)[0].setText(own())
        c.tap("Read a value (10 cents)"); idle(3)
        line.answer(app); idle(2)
        assertTrue(c.window.decorView.texts(), c.window.decorView.texts().contains("1,234.5"))
        // Reading again sends the same inputs, though the result screen shows no fields.
        line.tokenBalances["$usdc ${own()}"] = BigInteger.valueOf(2_000_000_000)
        c.tap("Read again (10 cents)"); idle(3)
        line.answer(app); idle(2)
        assertTrue(c.window.decorView.texts(), c.window.decorView.texts().contains("2,000"))
    }
}
