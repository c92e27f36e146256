/*
 * Shows one asset's stored balance and the state of a pending balance call, and offers three ways
 * to get a fresh balance: a call, a web QR, or a scanned code. onCreate resolves the asset key and
 * its catalogue entry, then shows only the buttons that the entry supports. render reads the
 * stored balance and its time from Prefs, plus the EchoWait state for this key. Two things trigger
 * a redraw while the screen is resumed: LiveState on matching preference changes, and a one-second
 * tick that drives EchoRetry. Both start in onResume and stop in onPause.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.util.Locale
import network.minutes.hardline.R
import network.minutes.hardline.hlp.AdaBalanceCode
import network.minutes.hardline.hlp.BalanceFrame
import network.minutes.hardline.hlp.CodeRoute
import network.minutes.hardline.hlp.Midnight
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.store.ChainSyncBook
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.EchoRetry
import network.minutes.hardline.ui.kit.EchoWait
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.Qr
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.TopBar

/**
 * One coin's balance. A call to the balance line asks for it and the line calls back with it
 * (ScreeningService files it under the asset key); or a QR code opens a web page that shows it,
 * and where the balance comes by code ([CodeRoute.balanceByCode]) the page's code is scanned back.
 * Extras: asset_key "TICKER|network", or coinTicker and coinNetwork (and coinName).
 */
class BalanceActivity : Activity() {

    /**
     * The key has the form "TICKER|network". render checks that it is initialised, because
     * onResume still calls render when onCreate returned early after a lock bounce.
     */
    private lateinit var key: String
    private lateinit var ticker: String
    private var entry: ReceiveCatalog.Entry? = null
    /**
     * LiveState is given a key filter and render. The filter picks keys starting "bal_echo_" and
     * the ones EchoWait.key accepts.
     */
    private val live = LiveState(this, { it.startsWith("bal_echo_") || EchoWait.key(it) }) { render() }
    private val h = Handler(Looper.getMainLooper())
    /**
     * Holds the last "phase|retrying" pair seen, for example "WAITING|false", so the tick redraws
     * only when it changes.
     */
    private var sig = ""

    // Each second EchoRetry may ask again; a change of phase redraws, so the line's pulse runs on.
    private val tick = object : Runnable {
        override fun run() {
            // Errors from EchoRetry.tick are swallowed so the loop keeps posting.
            try { EchoRetry.tick(this@BalanceActivity) } catch (_: Exception) { }
            val s = EchoWait.balance(this@BalanceActivity).let { "${it.phase}|${it.retrying}" }
            if (s != sig) { sig = s; render() }
            // The runnable reposts itself every second until onPause removes it.
            h.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LockGuard.bounced(this)) return
        setContentView(R.layout.activity_balance)
        TopBar.install(this)
        Edge.fit(this)
        // For example, coinTicker "usdt" and coinNetwork "Tron" give "USDT|Tron". Locale.ROOT
        // keeps uppercasing independent of the device's language.
        key = intent.getStringExtra("asset_key")
            ?: "${intent.getStringExtra("coinTicker").orEmpty().uppercase(Locale.ROOT)}|${intent.getStringExtra("coinNetwork")}"
        ticker = key.substringBefore('|')
        entry = entryOf(key)
        findViewById<TextView>(R.id.title).text = intent.getStringExtra("coinName") ?: entry?.name ?: ticker
        // Calling is offered only when a catalogue entry exists and BalanceFrame supports it.
        val byCall = entry?.let { BalanceFrame.supported(this, it) } == true
        findViewById<Button>(R.id.phoneBtn).apply {
            visibility = if (byCall) View.VISIBLE else View.GONE
            setOnClickListener { callForBalance() }
        }
        if (!byCall) findViewById<View>(R.id.phoneExplain).visibility = View.GONE
        findViewById<Button>(R.id.webToggle).setOnClickListener { toggleWeb() }
        val scan = findViewById<Button>(R.id.scanBtn)
        // The scan button is made visible only for assets whose balance comes by code; its
        // listener is set either way.
        if (CodeRoute.balanceByCode(ticker, key.substringAfter('|'))) scan.visibility = View.VISIBLE
        scan.setOnClickListener { startActivityForResult(Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), RC_SCAN) }
        render()
    }

    /**
     * post runs the tick at once, so the status is current as soon as the screen shows.
     */
    override fun onResume() { super.onResume(); live.start(); render(); h.post(tick) }
    override fun onPause() { super.onPause(); live.stop(); h.removeCallbacks(tick) }

    /** A scanned Cardano or Midnight balance code of this wallet's address is filed; other codes go to [SyncPicker]. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The method returns unless this is the scan request, it succeeded, and it carries a "qr"
        // text.
        val text = data?.getStringExtra("qr")?.takeIf { requestCode == RC_SCAN && resultCode == RESULT_OK } ?: return
        val ada = AdaBalanceCode.parse(text)
        val night = Midnight.parseBalanceHls2(text)
        // The text is tried as both code kinds. A code for this wallet's own address is filed,
        // with seconds turned into milliseconds. A code for another address only gets a notice.
        // Anything else goes to SyncPicker. The returns skip the success snack below.
        when {
            ada != null && ada.address == own("ADA|Cardano") -> ChainSyncBook.noteCardano(this, ada.lovelace, ada.unixS * 1000)
            night != null && night.address == own("NIGHT|Midnight") -> ChainSyncBook.noteMidnight(this, night.star, night.atSec * 1000)
            ada != null || night != null -> return Snack.show(this, getString(R.string.h14_scan_other_wallet))
            else -> return SyncPicker.handleScan(this, text)
        }
        Snack.show(this, getString(R.string.h14_scan_balance))
    }

    /** The catalogue's entry for the asset [k] ("TICKER|network"). */
    private fun entryOf(k: String): ReceiveCatalog.Entry? =
        try { ReceiveCatalog.entries(this).firstOrNull { BalanceFrame.assetKey(it) == k } } catch (_: Exception) { null }

    /** The wallet's address for the asset [k]. */
    private fun own(k: String): String? = try { entryOf(k)?.addr?.invoke(this) } catch (_: Exception) { null }

    /** The balance request frame to the balance line; the reply is awaited under [key]. */
    private fun callForBalance() {
        if (EchoWait.refuseIfBusy(this)) return
        // Nothing is placed when there is no entry or no frame can be built.
        val frame = entry?.let { BalanceFrame.build(this, it) } ?: return
        // The lambda records this key as the pending balance echo, so the reply is filed under
        // this asset.
        EchoRetry.place(this, EchoRetry.Kind.BALANCE, DialPlan.balance(this), frame) { Prefs.setPendingBalanceEcho(this, key) }
    }

    private fun toggleWeb() {
        val qr = findViewById<ImageView>(R.id.urlqr)
        // A second tap hides the QR again.
        if (qr.visibility == View.VISIBLE) { qr.visibility = View.GONE; return }
        val addr = try { entry?.addr?.invoke(this) } catch (_: Exception) { null } ?: return
        // The address and the URL-encoded network name go in the query. The bitmap is 720 px
        // across.
        qr.setImageBitmap(Qr.bitmap("https://linkpay.example/balance?a=$addr&chain=${Uri.encode(key.substringAfter('|'))}", 720))
        qr.visibility = View.VISIBLE
    }

    private fun render() {
        if (!::key.isInitialized) return
        val value = Prefs.echoBalance(this, key)
        // With no stored balance, a placeholder string is shown.
        findViewById<TextView>(R.id.bal).text = if (value != null) "$value $ticker" else getString(R.string.l_balance_bal_t)
        val at = Prefs.echoBalanceAt(this, key)
        findViewById<TextView>(R.id.balsub).text = if (value != null && at > 0L)
            // The stored time is in seconds, so it is multiplied by 1000, and shown relative to
            // now in whole minutes.
            getString(R.string.l_balance_x_t3, DateUtils.getRelativeTimeSpanString(at * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS))
            else getString(R.string.l_balance_x_t2)
        // A wait for another asset is ignored, so its status leaves this screen's status empty.
        val s = EchoWait.balance(this).takeIf { it.assetKey == key }
        val line = findViewById<LineView>(R.id.line)
        findViewById<TextView>(R.id.status).text = when (s?.phase) {
            EchoWait.Phase.WAITING -> { line.pulseForever(); if (s.retrying) "Asked again. Waiting for the call back." else "Waiting for the call back with your balance." }
            // FAILED and MISSED both set the line's progress to 1 and show a reason.
            EchoWait.Phase.FAILED -> { line.runProgress(1L); notRead() }
            EchoWait.Phase.MISSED -> { line.runProgress(1L); "No call back came. Try again, or read it on a web page." }
            else -> ""
        }
    }

    /** Why the read failed: the line's refusal when it sent one. */
    private fun notRead(): String = when (if (EchoRetry.failedByReject(this)) EchoRetry.rejectReason(this) else 0) {
        // Reject codes 1 and 2 both mean the tones were unreadable. 0 comes from notRead itself
        // when the failure was not a rejection.
        1, 2 -> "Not read: the line could not read the call's tones. Try again."
        4 -> "Not read: this phone is not linked to a credit account."
        5 -> "Not read: your prepaid credit has run out."
        0 -> "No call back came. Try again, or read it on a web page."
        else -> "Not read: the line did not know this request."
    }

    companion object {
        /**
         * Ties the scanner launch in onCreate to the check in onActivityResult.
         */
        private const val RC_SCAN = 9
    }
}
