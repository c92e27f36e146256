package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Btc
import network.minutes.hardline.line.Line
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.Screens.find
import network.minutes.hardline.ui.Screens.on
import network.minutes.hardline.ui.Screens.tapShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// BatchRunner spaces its calls by the wall clock; instrumented, it reads the looper's clock.
@Config(instrumentedPackages = ["network.minutes.hardline.batch"])
@RunWith(RobolectricTestRunner::class)
class BatchSendActivityTest {
    /**
     * The real application, so shadowed services and resolvers apply to the app's code.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val line = Line { c, n -> ScreeningService.intake(c, n) }

    /**
     * Runs before each test so a wallet is open and calls can be placed.
     */
    @Before fun wallet() = Screens.readyToCall()

    /**
     * Advances the main looper's clock, which the instrumented batch package reads as its wall
     * clock.
     */
    private fun idle(secs: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs))


    /**
     * The next intent the activity started, used to build the following screen or to answer a
     * result request.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    @Test fun listFromHomeIsFixedReviewedAndSentCallByCall() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        tapShown(home, "Send to many")
        // The controller is kept so the screen can be paused and resumed after the syncs.
        val screen = Robolectric.buildActivity(BatchSendActivity::class.java, started(home)).setup()
        var a = screen.get()

        // Three payments on Base and Ethereum, one with a bad address, and one with a bad amount.
        tapShown(a, "Import a CSV file")
        val csv = Uri.parse("content://files/pay.csv")
        // Row three has the bad address and row four the bad amount; quoting keeps "1,5" as one
        // field.
        shadowOf(app.contentResolver).registerInputStream(csv, ("network,address,amount,note\n" +
            "base-usdc,0x52908400098527886E0F7030069857D2E4169EE7,25.50,March rent\n" +
            "eth,0x8617E340B3D01FA5F11F306F4090FD50E238070D,0.015,\n" +
            "base-usdc,0x52908400098527886e0F7030069857D2E4169EE7,1.5,Typo\n" +
            "eth,0x8617E340B3D01FA5F11F306F4090FD50E238070D,\"1,5\",Comma\n").byteInputStream())
        // Answers the file picker's request with the registered URI.
        shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, Intent().setData(csv))
        idle()
        assertNotNull(find(on(a), "2 need attention. You can fix or drop them next."))
        tapShown(a, "Use this list")
        // Rows with errors are counted against all four rows in the list.
        assertNotNull(find(on(a), "2 of 4 need attention. Tap one to fix it or drop it."))

        tapShown(a, "Not a valid address", part = true)
        fieldWith(on(a), "Recipient's address").setText("0xdbF03B407c01E7cD3CBea99509d93f8DDDC8C6FB")
        tapShown(a, "Save")
        tapShown(a, "Write the amount as a plain number", part = true)
        // Dropping the bad-amount row leaves three payments: two on Base, one on Ethereum.
        tapShown(a, "Drop this payment")
        assertNull(find(on(a), "need attention", part = true))

        // The review asks for both chains' fees; each is read by a call the line answers.
        for (net in listOf("Base", "Ethereum")) {
            tapShown(a, "Sync $net")
            val sync = Robolectric.buildActivity(SyncActivity::class.java, started(a)).setup().get()
            sync.findViewById<TextView>(R.id.callSync).performClick()
            line.answer(app)
            idle()
        }
        // Pause and resume make the screen re-read the fees the syncs stored.
        screen.pause().resume()
        // 5 gwei (the line's tier 2) x 21000 gas for the one ETH payment.
        assertNotNull(find(on(a), "up to 0.000105 ETH"))
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // Sync calls are counted so later counts measure only the payment calls.
        val syncCalls = telecom.allOutgoingCalls.size
        tapShown(a, "Sign and place 3 calls")
        tapShown(a, "Sign and start")

        // Each payment goes by its own call, one at a time; the line's answer marks it sent.
        for (n in 1..3) {
            // Seven seconds pass before each call is placed, and exactly one call is added each
            // time.
            idle(7)
            assertEquals(syncCalls + n, telecom.allOutgoingCalls.size)
            line.answer(app)
            idle(2)
            if (n == 1) {
                // The list outlives the screen: a fresh one shows where it stands and goes on.
                a.finish()
                // The rebuilt screen gets no intent, so what it shows comes from the stored batch
                // state.
                a = Robolectric.buildActivity(BatchSendActivity::class.java).setup().get()
                assertNotNull(find(on(a), "Base  ·  Sent"))
                assertNotNull(find(on(a), "Ethereum  ·  Waiting"))
            }
        }
        assertNotNull(find(on(a), "Done. 3 of 3 payments went out."))
    }

    @Test fun bitcoinPaymentsGoByOneCallSyncedByACodeAndAreIncluded() {
        val me = Btc.bitcoin(Session.seed!!)
        // The line holds one 200000-sat coin for the wallet's Bitcoin address.
        line.coins[me] = listOf(Line.Coin("aa".repeat(32), 0, 200_000L))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        tapShown(home, "Send to many")
        val a = Robolectric.buildActivity(BatchSendActivity::class.java, started(home)).setup().get()
        tapShown(a, "Import a CSV file")
        val csv = Uri.parse("content://files/btc.csv")
        shadowOf(app.contentResolver).registerInputStream(csv, ("network,address,amount,note\n" +
            "btc,bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4,0.0005,\nbtc,bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu,0.0003,\n").byteInputStream())
        shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, Intent().setData(csv))
        idle()
        tapShown(a, "Use this list")
        // The coin the line holds, scanned as its sync code; both payments go in one spend, included by the line.
        tapShown(a, "Scan a sync code")
        // The scanned code names the wallet's address and that same coin, so the app can spend it.
        shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, Intent().putExtra("qr", "HLS2:btc:$me:10:${"aa".repeat(32)},0,200000"))
        // Both Bitcoin payments go in one spend, so one call carries them.
        tapShown(a, "Sign and place 1 call")
        tapShown(a, "Sign and start")
        idle(7)
        line.answer(app)
        idle(2)
        assertNotNull(find(on(a), "Done. 2 of 2 payments went out."))
    }

    /**
     * Depth-first search for the EditText whose hint matches.
     */
    private fun fieldWith(v: View, hint: String): EditText {
        if (v is EditText && v.hint == hint) return v
        // runCatching swallows the error of a branch with no match, so the search goes on; a match
        // returns straight out of fieldWith.
        if (v is ViewGroup) for (i in 0 until v.childCount) runCatching { return fieldWith(v.getChildAt(i), hint) }
        error("no field $hint")
    }
}
