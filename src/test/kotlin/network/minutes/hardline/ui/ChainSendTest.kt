package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.math.BigInteger
import java.time.Duration
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Ada
import network.minutes.hardline.crypto.MidnightNative
import network.minutes.hardline.hlp.AcctChains
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.Midnight
import network.minutes.hardline.hlp.Nano
import network.minutes.hardline.hlp.TxIds
import network.minutes.hardline.line.Line
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.Screens.follow
import network.minutes.hardline.ui.Screens.texts
import network.minutes.hardline.ui.Screens.tap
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
import org.robolectric.android.controller.ActivityController

/** The chain send screens from Home: each signed send is carried by a call the line answers "included". */
@RunWith(RobolectricTestRunner::class)
class ChainSendTest {
    private val app = RuntimeEnvironment.getApplication()
    private val line = Line { c, n -> ScreeningService.intake(c, n) }

    @Before fun wallet() = Screens.readyToCall()

    private fun idle(secs: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs))

    private fun field(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }

    private fun status(a: Activity) = a.findViewById<TextView>(R.id.status).text.toString()

    /** The wallet's own address on [a]'s chain, as the screen shows it. */
    private fun own(a: Activity) = a.findViewById<TextView>(R.id.addr).text.toString()

    /** The last send screen's controller. */
    private var screen: ActivityController<out Activity>? = null

    /** Home, Send, [asset] picked, [payee] and [amount] entered: the chain's send screen. */
    private inline fun <reified T : Activity> send(asset: String, payee: String, amount: String): T {
        // The last chain screen stops listening for call-backs, as when one leaves it.
        screen?.pause()?.stop()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("Send")
        val send = Robolectric.buildActivity(SendActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val s = send.get()
        s.findViewById<View>(R.id.assetRow).performClick(); idle()
        s.tap(asset, sheet = true)
        s.findViewById<EditText>(R.id.payee).setText(payee); idle()
        s.tap("Continue")
        s.findViewById<EditText>(R.id.amount).setText(amount); idle()
        s.findViewById<View>(R.id.dial).performClick(); idle()
        val start = generateSequence { shadowOf(s).nextStartedActivity }.first { it.component?.className == T::class.java.name }
        // Send goes to the background under the screen it opened, as it does on a phone.
        return Robolectric.buildActivity(T::class.java, start).also { screen = it }.setup().get().also { send.pause() }
    }

    /** The sync code a computer shows, scanned on [a]. */
    private fun scan(a: Activity, code: String) {
        a.findViewById<View>(R.id.scanBtn).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("qr", code))
        idle()
    }

    /** Taps "Sync by call" on [a] and lets the line answer with the state it holds. */
    private fun callSync(a: Activity) {
        a.findViewById<View>(R.id.callSyncBtn).performClick(); idle()
        line.answer(app); idle(1)
    }

    /** Holds to place the call, lets the line answer it; the signed transaction the call carried. */
    private fun place(a: Activity, done: String = "Sent."): ByteArray {
        a.tap("Hold to place call", sheet = true)
        idle(3)
        val frame = line.lastFrame(app)!!
        // The app's memory of the Nano frames it signed is emptied: the line places the frame itself.
        Nano.clearFrameCache()
        line.answer(app); idle(1)
        assertTrue(status(a), status(a).startsWith(done))
        return TxIds.payloadOf(frame)!!.second
    }

    @Test fun xrpWithTheDestinationTagItsPayeeRequires() {
        val x = send<XrpSendActivity>("XRP, XRP · XRP Ledger", "rPT1Sjq2YGrBMTttX4GZHjKu9dyfzbpAYe", "1.5")
        // 25 XRP at sequence 5; the payee's account asks for a destination tag (flag 1).
        line.accounts[own(x)] = Line.Account(25_000_000, sequence = 5)
        line.accounts["rPT1Sjq2YGrBMTttX4GZHjKu9dyfzbpAYe"] = Line.Account(50_000_000, flags = 1)
        callSync(x)
        assertTrue(status(x).contains("takes payments only with a destination tag"))
        field(top())!!.setText("12345")
        x.tap("Use this tag", sheet = true)
        // The signed payment carries DestinationTag (field 2.14) 12345.
        assertTrue(Hlp.toHex(place(x)).contains("2e00003039"))
    }

    @Test fun tronTrxAndUsdt() {
        Prefs.setGridCaps(app, 7 or 0x100)
        val payee = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"
        val t = send<TronSendActivity>("TRX, Tron", payee, "2")
        // 50 TRX and 10 USDT held; the payee holds USDT too.
        line.accounts[own(t)] = Line.Account(50_000_000, token = 10_000_000)
        line.accounts[payee] = Line.Account(1_000_000, token = 5_000_000)
        callSync(t)
        place(t)
        // USDT's sync names the payee, so it carries the balances and resources.
        val u = send<TronSendActivity>("USDT, Tether USD · Tron", payee, "3")
        callSync(u)
        place(u)
    }

    @Test fun aRefusedSendLeavesTheWaitingSyncUnsigned() {
        // A USDT send that the line can't carry yet is refused while a Tron sync result waits.
        Prefs.setGridCaps(app, 7)
        Prefs.setFullFlashResult(app, "11", "1")
        Robolectric.buildActivity(TronSendActivity::class.java, Intent(app, TronSendActivity::class.java)
            .putExtra("to", "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t").putExtra("usdt", 3_000_000L)).setup()
        idle()
        assertTrue(top().texts(), top().texts().contains("This send can't continue"))
        assertEquals("1", Prefs.fullFlashResult(app, "11"))
    }

    @Test fun solanaSolAndUsdc() {
        val payee = "9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM"
        for ((asset, amount) in listOf("SOL, Solana" to "0.25", "USDC, USD Coin · Solana" to "4")) {
            val s = send<SolanaSendActivity>(asset, payee, amount)
            // The wallet's durable nonce, 2 SOL and 5 USDC; the payee has a USDC account.
            line.accounts[own(s)] = Line.Account(2_000_000_000, token = 5_000_000, nonce = ByteArray(32) { 6 })
            line.accounts[payee] = Line.Account(0, token = 0)
            callSync(s)
            place(s)
        }
    }

    @Test fun cardano() {
        val c = send<CardanoSendActivity>("ADA, Cardano", Ada.baseAddress(ByteArray(32) { 1 }, ByteArray(32) { 2 }), "2")
        // One 10 ADA coin.
        line.coins[own(c)] = listOf(Line.Coin("ab".repeat(32), 0, 10_000_000))
        callSync(c)
        place(c)
    }

    @Test fun nanoSendAndReceive() {
        Prefs.setGridCaps(app, 7 or 0x800)
        val xno = BigInteger.TEN.pow(30)
        // An opened account with 2 XNO and 1 XNO waiting to be received, read by a sync call.
        fun synced(a: Activity) {
            line.nano[own(a)] = Nano.State(own(a), true, false, ByteArray(32) { 7 }, xno * BigInteger.TWO,
                ByteArray(32) { 9 }, listOf(Nano.Pending(ByteArray(32) { 5 }, xno)))
            callSync(a)
        }
        val n = send<NanoSendActivity>("XNO, Nano", Nano.addressOf(ByteArray(32) { 3 }), "0.5")
        synced(n)
        place(n)
        // Back to Home: the send screen stops listening for sync replies.
        screen!!.pause().stop()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("Receive waiting Nano")
        home.tap("Receive", sheet = true)
        val r = home.follow<NanoSendActivity>()
        synced(r)
        place(r, "Received.")
    }

    @Test fun midnight() {
        Prefs.setGridCaps(app, 7 or 0x2000)
        // A JVM binds a native library to one class loader: a test sandbox other than the first
        // to load the Midnight stand-in loads a copy of its own.
        if (!MidnightNative.getAvailable()) MidnightNative.loadFrom(File.createTempFile("telrpc_midnight", ".so").also {
            File(System.getProperty("java.library.path"), System.mapLibraryName("telrpc_midnight")).copyTo(it, true)
            it.deleteOnExit()
        }.path)
        val m = send<MidnightSendActivity>("NIGHT, Night · Midnight", Midnight.encodeAddress(ByteArray(32) { 4 }), "1.5")
        // One 3 NIGHT coin, read by a sync call; the transaction is built by the native library.
        line.coins[own(m)] = listOf(Line.Coin("11".repeat(32), 0, 3_000_000))
        callSync(m)
        place(m)
    }

    @Test fun accountChains() {
        Prefs.setGridCaps(app, 7 or 0x100)
        // Each chain's account the line holds for the wallet (the payee's bits are the line's to set).
        fun n(v: Long) = BigInteger.valueOf(v)
        val hash = ByteArray(32) { 7 }
        for ((label, state) in listOf<Pair<String, (String) -> AcctChains.State>>(
            "ATOM, Cosmos · Cosmos Hub" to { AcctChains.AtomState(it, true, false, n(5), n(2), n(10_000_000), 200_000, n(5_000), "cosmoshub-4") },
            "XLM, Stellar" to { AcctChains.XlmState(it, true, false, false, false, n(40), 100, n(100_000_000), n(10_000_000), n(5_000_000), 0) },
            "XTZ, Tezos" to { AcctChains.XtzState(it, true, true, false, false, n(4), hash, 9, n(10_000_000), 1_000, 1_500, 0, null, null) },
            "NEAR, NEAR" to { AcctChains.NearState(it, true, true, false, false, n(4), hash, n(9), BigInteger.TEN.pow(25), n(182), n(100_000_000)) },
            "TON, TON · The Open Network" to { AcctChains.TonState(it, true, true, false, false, false, false, false, false, 4, n(5_000_000_000), n(10_000_000), 0) })) {
            val chain = AcctChains.Chain.ofTicker(label.substringBefore(','))!!
            val a = send<AcctSendActivity>(label, AcctChains.address(chain, ByteArray(64) { 1 }, 0), "1")
            field(a.window.decorView)?.setText("hardline")
            line.acctStates[own(a)] = state(own(a))
            callSync(a)
            place(a)
        }
    }
}
