package network.minutes.hardline.ui.hw

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.time.Duration
import network.minutes.hardline.R
import network.minutes.hardline.hlp.GridCaps
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.util.Bytes
import network.minutes.hardline.line.Line
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.HomeActivity
import network.minutes.hardline.ui.ScreeningService
import network.minutes.hardline.ui.Screens.tap
import network.minutes.hardline.ui.Screens.texts
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the app from Home for the hardware-wallet tests: a phone that calls the line (its
 * stand-in answers), taps on the screen or the sheet over it, and waits for the signer's worker.
 */
class HwScreens {
    val app = RuntimeEnvironment.getApplication()!!
    val line = Line { c, n -> ScreeningService.intake(c, n) }

    init {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperator("310260")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    }

    /** Home, with a phrase wallet open. */
    fun home(): Activity {
        Accounts.open(app, "abandon ".repeat(11) + "about", "")
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /** Home's wallet sheet, Add a wallet, Connect a hardware wallet: the connect screen. */
    fun connect(home: Activity): Activity {
        home.findViewById<View>(R.id.walletPick).performClick()
        tap(home, "Add a wallet")
        tap(home, "Connect a hardware wallet")
        return next()
    }

    /** Once the connect screen has read EVM: Bitcoin read too, the wallet named; Home again. */
    fun addBitcoinAndName(c: Activity): Activity {
        waitFor(c, "Networks")
        tap(c, "Bitcoin")
        waitFor(c, "Networks")
        tap(c, "Continue")
        type("Mine")
        tap(c, "Done")
        return next()
    }

    /** The app's screen started next (waiting for a worker's start), created and resumed; system dialogs pass. */
    @Suppress("UNCHECKED_CAST")
    fun next(): Activity {
        var i: Intent? = null
        for (t in 0 until 300) { settle(); i = shadowOf(app).nextStartedActivity; if (i?.component != null) break; Thread.sleep(20) }
        return Robolectric.buildActivity(Class.forName(i!!.component!!.className) as Class<Activity>, i).setup().get()
    }

    /** Runs what the main thread has due, sheet animations included. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    private fun sheet() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    fun shown(a: Activity) = (sheet() ?: a.window.decorView).texts()

    /** Taps [label] on the sheet that shows, else on the screen. */
    fun tap(a: Activity, label: String) {
        settle()
        a.tap(label, sheet() != null)
        settle()
    }

    /** The first view of class [c] under [v]. */
    fun <T : View> first(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { first(g.getChildAt(it), c) } }

    /** Types [text] in the showing sheet's field. */
    fun type(text: String) = first(sheet()!!, EditText::class.java)!!.setText(text)

    /** Waits for a worker thread's answer to reach the screen. */
    fun waitFor(a: Activity, text: String) {
        repeat(300) { settle(); if (shown(a).contains(text)) return; Thread.sleep(20) }
        error("\"$text\" never showed: ${shown(a)}")
    }

    fun calls() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.size

    /** Waits until the app has placed its [n]th call. */
    fun waitForCall(a: Activity, n: Int) {
        repeat(300) { settle(); if (calls() >= n) return; Thread.sleep(20) }
        error("call $n never placed: ${shown(a)}")
    }

    /** Home, [asset], Send. */
    fun sendScreen(home: Activity, asset: String): Activity {
        tap(home, asset)
        tap(next(), "Send")
        return next()
    }

    /** The payee and amount entered on the send screen, then reviewed. */
    fun enter(s: Activity, to: String, amount: String) {
        s.findViewById<EditText>(R.id.payee).setText(to)
        tap(s, "Continue")
        s.findViewById<EditText>(R.id.amount).setText(amount)
        s.findViewById<View>(R.id.dial).performClick()
        settle()
    }

    /** Home, Bitcoin, Send: 60,000 sats to a payee, synced by call from a coin the line holds for the wallet. */
    fun btcSend(home: Activity): Activity {
        val own = Session.hw!!.addr(HwChain.BTC, 0)!!
        val script = byteArrayOf(0, 0x14) + Hashes.hash160(Bytes.unhex(own.pubkeyHex))
        val prev = Bytes.le32(2) + Bytes.varint(1) + ByteArray(32) { 1 } + Bytes.le32(0) + byteArrayOf(0) + Bytes.le32(0xFFFFFFFFL) +
            Bytes.varint(1) + Bytes.le64(100_000) + Bytes.varint(script.size) + script + Bytes.le32(0)
        line.coins[own.address] = listOf(Line.Coin(Bytes.hex(Hashes.dsha256(prev).reversedArray()), 0, 100_000, Bytes.hex(prev)))
        // The line sends previous transactions (its signed dial plan says so; the stand-in can't sign one).
        Prefs.setGridCaps(app, Prefs.gridCaps(app) or GridCaps.UTXO_PREVTX_V3)
        enter(sendScreen(home, "Bitcoin"), "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4", "0.0006")
        val b = next()
        b.findViewById<View>(R.id.callSyncBtn).performClick()
        settle()
        line.answer(app)
        settle()
        return b
    }
}
