/*
 * Keeps one chain's EVM sync view current while the screen is shown. Three paths store a nonce and
 * fee: callForSync places a request call through EchoRetry, a scanned code goes to SyncPicker, and
 * saveManual hands the typed fields to EvmManualSync. Each path ends in render, which reads the
 * stored values back from Prefs. LiveState and the one-second tick also call render when matching
 * keys or the call-back phase change. Both start in onResume and stop in onPause, so nothing
 * redraws while the screen is away.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.widget.EditText
import android.widget.TextView
import java.math.BigDecimal
import network.minutes.hardline.R
import network.minutes.hardline.hlp.EvmFlashRequestFrame
import network.minutes.hardline.hlp.EvmManualSync
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.EchoRetry
import network.minutes.hardline.ui.kit.EchoWait
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.TopBar

/**
 * An EVM account's sync for one chain: the next nonce and the fee ceiling the send screens sign
 * with. By a call (the line calls back with nonce and fee tier, which ScreeningService stores),
 * by scanning a sync code, or typed in by hand ([EvmManualSync]). Extras: chainId, network,
 * symbol. Returns RESULT_OK once a sync is stored.
 */
class SyncActivity : Activity() {

    /**
     * Falls back to 1 when the extra is missing; every stored value render reads is keyed by it
     * and the address.
     */
    private var chainId = 0L
    /**
     * Redraws whenever a stored key for gas, a nonce or the call-back wait changes, but only
     * between start in onResume and stop in onPause.
     */
    private val live = LiveState(this, { it.startsWith("gas") || it.startsWith("nonce_") || EchoWait.key(it) }) { render() }
    private val h = Handler(Looper.getMainLooper())
    /**
     * The last phase name the tick saw. It starts empty, so the first tick always redraws.
     */
    private var sig = ""

    // Each second EchoRetry may ask again; a change of phase redraws, so the line's pulse runs on.
    private val tick = object : Runnable {
        override fun run() {
            // A failing retry step is swallowed so the tick still reschedules itself below.
            try { EchoRetry.tick(this@SyncActivity) } catch (_: Exception) { }
            val s = EchoWait.evmSync(this@SyncActivity).phase.name
            if (s != sig) { sig = s; render() }
            h.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LockGuard.bounced(this)) return
        setContentView(R.layout.activity_sync)
        TopBar.install(this)
        Edge.fit(this)
        chainId = intent.getLongExtra("chainId", 1L)
        findViewById<TextView>(R.id.syncTitle).text =
            getString(R.string.l_sync_synctitle_t, intent.getStringExtra("network") ?: intent.getStringExtra("symbol") ?: "")
        findViewById<TextView>(R.id.callSync).setOnClickListener { callForSync() }
        findViewById<TextView>(R.id.scanSync).setOnClickListener {
            startActivityForResult(Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), RC_SCAN)
        }
        findViewById<TextView>(R.id.saveSync).setOnClickListener { saveManual() }
        render()
    }

    override fun onResume() { super.onResume(); live.start(); render(); h.post(tick) }
    override fun onPause() { super.onPause(); live.stop(); h.removeCallbacks(tick) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A scanned code is handled by SyncPicker, then the screen rereads what was stored.
        if (requestCode == RC_SCAN && resultCode == RESULT_OK) data?.getStringExtra("qr")?.let { SyncPicker.handleScan(this, it); render() }
        // After the calling-role prompt, the call is tried again only when CallSync reports it may
        // go on.
        if (requestCode == RC_ROLE && CallSync.afterRole(this)) callForSync()
    }

    /** The EVM sync request frame to a request line; the reply is awaited for [chainId]. */
    private fun callForSync() {
        // Stops when a call back is already awaited, or when the role request takes over; that
        // request is handed callForSync to run again.
        if (EchoWait.refuseIfBusy(this) || CallSync.ensureRoleThenContinue(this) { callForSync() }) return
        val frame = EvmFlashRequestFrame.build(this, chainId) ?: return Snack.show(this, "Open your wallet first.", Snack.Kind.ERROR)
        // The callback given to EchoRetry records this chainId as the chain whose reply is
        // pending.
        EchoRetry.place(this, EchoRetry.Kind.EVM_SYNC, DialPlan.requestLine(this), frame) { Prefs.setPendingFlashChain(this, chainId) }
    }

    private fun saveManual() {
        fun f(id: Int) = findViewById<EditText>(id).text.toString()
        // All four fields go to EvmManualSync exactly as typed; a Bad result carries the message
        // shown.
        when (val r = EvmManualSync.apply(this, chainId, f(R.id.nonce), f(R.id.maxFee), f(R.id.prio), f(R.id.balance))) {
            is EvmManualSync.Result.Bad -> Snack.show(this, r.message, Snack.Kind.ERROR)
            EvmManualSync.Result.Ok -> { Snack.show(this, getString(R.string.l_sync_x_t3), Snack.Kind.SUCCESS); render() }
        }
    }

    private fun render() {
        // Without an address from the session or Prefs, nothing is drawn.
        val addr = Session.address ?: Prefs.address(this) ?: return
        val at = Prefs.evmGasSyncAt(this, chainId, addr)
        val fee = Prefs.evmMaxFee(this, chainId, addr)
        // RESULT_OK is set on every render that finds a stored sync, including one stored before
        // this screen opened.
        if (at > 0L && fee != null) {
            setResult(RESULT_OK)
            // The fee is held in wei: 1500000000 shows as 1.5 gwei.
            val gwei = BigDecimal(fee).movePointLeft(9).stripTrailingZeros().toPlainString()
            // The sync time is stored in seconds, hence the factor of 1000 before DateUtils.
            findViewById<TextView>(R.id.flashSync).text = getString(R.string.l_sync_x_t2,
                Prefs.chainNonce(this, chainId, addr), gwei,
                DateUtils.getRelativeTimeSpanString(at * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS))
        }
        // A wait for another chain is ignored, which leaves the status empty.
        val s = EchoWait.evmSync(this).takeIf { it.chainId == chainId }
        val line = findViewById<LineView>(R.id.line)
        findViewById<TextView>(R.id.status).text = when (s?.phase) {
            EchoWait.Phase.WAITING -> { line.pulseForever(); "Waiting for the call back with your nonce and fees." }
            EchoWait.Phase.FAILED, EchoWait.Phase.MISSED -> { line.runProgress(1L); "No sync came back. Try again, scan a code, or enter it by hand." }
            else -> ""
        }
    }

    companion object {
        /**
         * Request codes that onActivityResult tells apart; the role code is the one CallSync's
         * prompt returns with.
         */
        private const val RC_SCAN = 9
        private const val RC_ROLE = 15
    }
}
