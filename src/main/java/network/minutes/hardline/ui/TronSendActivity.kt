/*
 * Drives a Tron send of either TRX or TRC-20 USDT, from checking the intent extras to placing a
 * phone call that carries the signed transaction. onCreate validates the send and shows the
 * wallet's own address as a QR code. A sync code then arrives from the QR scanner (request 9) or
 * as a call-sync result in Prefs, and onSyncScanned parses it, signs on the phone or a hardware
 * device, and shows a confirmation. Confirming runs broadcast, which animates the frame;
 * announcePlaceCall builds a tel: URI, and place dials it once CALL_PHONE is held. reference,
 * lineUsed and pendingTel are set in broadcast and announcePlaceCall and read later by place and
 * onResume, so those steps must run in that order.
 */
package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Trx
import network.minutes.hardline.hlp.GridCaps
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.TronUsdt
import network.minutes.hardline.hlp.TrxState
import network.minutes.hardline.hlp.TxIds
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.store.ChainSyncBook
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.hw.HwSendBranches
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.ContextHelp
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.TopBar

/**
 * All inputs come from intent extras: "to" for the destination, "sun" for a TRX amount and "usdt"
 * for a token amount; a positive usdt extra alone makes the screen a USDT send.
 */
class TronSendActivity : Activity() {
    private var sun = 0L            // SUN amount when sending TRX
    private var usdt = 0L           // base-unit TRC-20 USDT when sending USDT (zero for TRX)
    private var destAddress = ""
    /**
     * Send number shown in the status view and stored with the history entry; read from
     * Prefs.counter in broadcast, while Prefs.bumpCounter runs only in place, after dialing.
     */
    private var reference = 0
    /**
     * tel: URI waiting to be dialed; set by announcePlaceCall, consumed by place, and cleared on a
     * CALL_PHONE denial or on the first resume after the call is placed.
     */
    private var pendingTel: Uri? = null
    /**
     * Set once place has dialed, so onResume can tell a return from the call apart from an
     * ordinary resume.
     */
    private var placed = false
    /**
     * Dial line chosen by DialPlan in broadcast; it is both the number dialed ahead of the frame
     * and the line recorded in history.
     */
    private var lineUsed = ""
    /**
     * Set when onCreate rejects the send, so a call-sync result that arrives later is not
     * processed on a screen that is only waiting to close.
     */
    private var refused = false

    /**
     * Transaction lifetime: 6 × 3,600,000 ms = 21,600,000 ms after the signing time.
     */
    private val EXPIRE_MS = 6 * 3600_000L
    /**
     * Key for call-sync results, sync notes and CallSync requests; the frames built below pass the
     * same "11" to Hlp.frame as a literal.
     */
    private val CHAIN_CODE = "11"

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Stops before any view is set up when LockGuard bounces this screen.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while addresses
        // and amounts are shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_chain_send)
        // Read before the title is set because isUsdt, and so coin, depend on usdt being above
        // zero.
        usdt = intent.getLongExtra("usdt", 0L)
        Kit.coinTitle(this, coin)
        TopBar.install(this)
        Edge.fit(this)
        // sendWait is created before validation, so onBackPressed, onPause and onResume reach it
        // even on a refused send.
        sendWait = SendWait(this, findViewById<TextView>(R.id.status), findViewById<LineView>(R.id.line))
        findViewById<TextView>(R.id.title).text = if (isUsdt) R.string.u21_title.let { getString(it) } else "Send Tron"
        findViewById<TextView>(R.id.addrlabel).text = "Your Tron address"
        destAddress = intent.getStringExtra("to")?.trim() ?: ""
        sun = intent.getLongExtra("sun", 0L)
        // A USDT send needs the USDT capability bit of the grid.
        val usdtGated = isUsdt && (Prefs.gridCaps(this) and GridCaps.ACCT_CHAINS_V1) == 0
        // A USDT send carries no SUN amount; a TRX send needs one.
        val addrOk = Session.isOpen() && plausibleAddress(destAddress) &&
                (if (isUsdt) sun == 0L else sun > 0L)
        // Hardware sessions are limited to TRX: a USDT send with a hardware session is refused
        // here, which is why usdtReview signs only with the seed.
        val ok = addrOk && !usdtGated && (!isUsdt || !Session.isHardware())
        if (!ok) {
            Sheet.info(this, "This send can't continue",
                "Nothing was sent. Something in this Tron send was missing or not valid. " +
                    "Go back and start the send again.",
                "Go back", Banner.Kind.ERROR) { finish() }.onDismiss { finish() }
            // onResume still runs after this early return, and this flag is what keeps
            // pickUpCallSync from acting on the refused send.
            refused = true
            return
        }

        // Example: a TRX send of 1,250,000 sun shows "1.25 TRX" followed by the shortened
        // destination.
        findViewById<TextView>(R.id.summary).text = "${formatTrx(if (isUsdt) usdt else sun)} $coin   →   ${shorten(destAddress)}"

        val url = syncUrl
        try {
            // The QR encodes the sync URL built from the wallet's own address; an encoding
            // exception leaves the image empty and the rest of the screen still works.
            val m = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 464, 464)
            val bmp = Bitmap.createBitmap(464, 464, Bitmap.Config.RGB_565)
            // Each of the 464 × 464 matrix cells becomes one pixel, near-black when set and white
            // otherwise; the white background and 18-pixel padding keep a light margin around the
            // code.
            for (x in 0 until 464) for (y in 0 until 464) bmp.setPixel(x, y, if (m.get(x, y)) Color.parseColor("#050505") else Color.WHITE)
            val img = findViewById<ImageView>(R.id.urlqr)
            img.setBackgroundColor(Color.WHITE); img.setPadding(18, 18, 18, 18); img.setImageBitmap(bmp)
        } catch (_: Exception) {}

        val addrView = findViewById<TextView>(R.id.addr)
        addrView.text = ownAddr
        addrView.setOnClickListener { Fx.tick(it); Clip.copy(this, "address", ownAddr); Snack.show(this, "Address copied.", Snack.Kind.SUCCESS) }
        findViewById<Button>(R.id.scanBtn).setOnClickListener {
            Fx.tick(it)
            // Request code 9 is matched in onActivityResult, which passes the scanned text to
            // onSyncScanned.
            startActivityForResult(Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), 9)
        }

        // Sync by phone call.
        findViewById<TextView>(R.id.callSyncOr).visibility = View.GONE
        // The call-sync button is always shown, but syncByCall does nothing when CallSync reports
        // no support.
        findViewById<Button>(R.id.callSyncBtn).apply {
            visibility = View.VISIBLE
            setOnClickListener { Fx.tick(it); syncByCall() }
        }
        // CallSync's progress view is given the same syncByCall entry point as the button.
        CallSync.installProgress(this, CHAIN_CODE) { syncByCall() }

        ChainSendUi.finish(this, "Tron", coin, formatTrx(if (isUsdt) usdt else sun), destAddress, ownAddr, null)
        ContextHelp.attach(this, R.string.ch_chain_t, R.string.ch_chain_b, "sync")
        Fx.stagger(findViewById<View>(R.id.summary), findViewById<View>(R.id.syncNote) ?: findViewById<View>(R.id.urlqr))
    }

    /**
     * Starts the visible send: fixes the reference and dial line, records a sync entry in history,
     * and runs the digit ticker whose callback leads to announcePlaceCall; nothing is dialed here.
     */
    private fun broadcast(star: String) {
        val theatre = findViewById<View>(R.id.theatre)
        val digits = findViewById<TextView>(R.id.digits)
        val status = findViewById<TextView>(R.id.status)
        val line = findViewById<LineView>(R.id.line)
        reference = Prefs.counter(this)
        lineUsed = DialPlan.pick(this)
        History.addSync(this, if (isUsdt) "USDT" else "Tron", "Tron", lineUsed)
        theatre.visibility = View.VISIBLE
        Fx.stagger(theatre)
        status.text = "Signed on this phone. Reference $reference."
        line.runProgress(1600L)
        // Only the first 48 characters of the frame are animated; the full frame is passed on for
        // dialing.
        Fx.ticker(digits, star.take(48) + "…", 30L) { announcePlaceCall(status, this, star) }
    }

    /**
     * After a 500 ms delay on the main looper, either dials through place or requests CALL_PHONE
     * with request code 1, which onRequestPermissionsResult answers by calling place.
     */
    private fun announcePlaceCall(status: TextView, a: TronSendActivity, star: String) {
        status.text = "Placing the call now. The call is the send, so keep it open until you hear the result."
        // Uri.encode leaves commas, stars and plus signs as they are, so the line, the two comma
        // pauses and the frame reach the dialer readable while '#' is percent-encoded; place later
        // reads the frame back after ",,".
        a.pendingTel = Uri.parse("tel:" + Uri.encode("$lineUsed,,${star}", ",*+"))
        Handler(Looper.getMainLooper()).postDelayed({
            if (a.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                a.place()
            else
                PermissionGate.request(a, Manifest.permission.CALL_PHONE, 1)
        }, 500)
    }

    private var lastState: String? = null
    private var sendWait: SendWait? = null

    // Keeps the last known address when the session no longer holds a seed.
    private var ownAddrCache = ""
    /**
     * Recomputed on every read: a hardware session takes precedence and a missing hardware address
     * yields an empty string; otherwise the seed derives the address; with neither, the value from
     * an earlier read is returned.
     */
    private val ownAddr: String
        get() {
            val hw: HwDescriptor? = Session.hw
            if (hw != null) {
                ownAddrCache = hw.address(HwChain.TRX, Session.index) ?: ""
            } else {
                val seed = Session.seed
                if (seed != null) ownAddrCache = Trx.address(seed, Session.index)
            }
            return ownAddrCache
        }
    private val syncUrl: String get() = "https://lanternpay.example/sync?a=$ownAddr&chain=tron"
    /**
     * Only the usdt amount decides the coin, so usdt dropping to zero would turn the screen into a
     * TRX send.
     */
    private val isUsdt: Boolean get() = usdt > 0
    private val coin: String get() = if (isUsdt) "USDT" else "TRX"
    private val amountText: String get() = formatTrx(if (isUsdt) usdt else sun)

    /**
     * Watches state keys starting with ff_result_ and runs pickUpCallSync on each change; started
     * in onResume and stopped in onPause.
     */
    private val live = LiveState(this, { it: String -> it.startsWith("ff_result_") }, onChange = { pickUpCallSync() })

    /** Picks up a call-sync result that arrived while this screen was away. */
    private fun pickUpCallSync() {
        if (refused) return
        // Returns quietly when no result is stored for this chain code.
        val star = Prefs.fullFlashResult(this, CHAIN_CODE) ?: return
        // The result is cleared before it is processed, so another change notification or resume
        // does not process the same code twice.
        Prefs.clearFullFlashResult(this, CHAIN_CODE)
        Snack.show(this, "Synced. Check your send, then place the call.", Snack.Kind.SUCCESS)
        onSyncScanned(star)
    }

    /**
     * Groups digits with US separators, e.g. 12345 becomes "12,345".
     */
    private fun grp(n: Long): String = String.format(Locale.US, "%,d", n)

    /**
     * Single entry for every sync code, scanned or from a call: it checks the code against this
     * wallet, then chooses USDT review, hardware signing or phone signing.
     */
    private fun onSyncScanned(state: String) {
        // Kept so sendAvailableUsdt can review the same sync code again with a lowered amount.
        lastState = state
        val st = findViewById<TextView>(R.id.status)
        val theatre = findViewById<View>(R.id.theatre)
        val parsed = TrxState.parse(state)
        if (parsed == null) {
            syncFail(theatre, this, st,
                "That is not a Tron sync code, so nothing was sent. On lanternpay.example/sync, choose " +
                    "Tron and scan the code it shows.")
            return
        }
        // A code for another address is refused before anything is noted or signed.
        if (!TrxState.isForThisWallet(ownAddr, parsed)) {
            syncFail(theatre, this, st,
                "That code is for a different wallet, so nothing was sent. Open " +
                    "lanternpay.example/sync with your own address (under Other ways) and scan again.")
            return
        }
        // The sync is noted only after it has parsed and matched this wallet.
        ChainSyncBook.noteSync(this, CHAIN_CODE, state, ownAddr, 0L)
        if (isUsdt) { usdtReview(parsed) { syncFail(theatre, this, st, it) }; return }

        // Only TRX sends reach this branch, since onCreate refuses USDT on hardware; the device
        // signs after confirmation, and broadcastSigned applies the size check.
        if (Session.isHardware()) {
            val now2 = System.currentTimeMillis()
            val hwPairs = listOf("SENDING" to "${formatTrx(sun)} TRX",
                "TO" to destAddress, "NETWORK" to "Tron", "NETWORK FEE" to TRON_FEE_NOTE)
            ConfirmSend.show(this, hwPairs, "Confirm and place call") {
                HwSendBranches.tron(this, destAddress, sun,
                    Hlp.hex(parsed.refBlockBytesHex),
                    Hlp.hex(parsed.refBlockHashHex),
                    now2, EXPIRE_MS + now2
                ) { signed -> broadcastSigned(this, theatre, st, signed) }
            }
            return
        }

        // The seed can be gone if the session locked between scan and signing; that case is
        // refused without signing.
        val seed = Session.seed
        if (seed == null) {
            syncFail(theatre, this, st,
                "Lanternpay locked itself, so nothing was sent. Unlock it and try again.")
            return
        }
        val now = System.currentTimeMillis()
        // Any exception from key derivation or signing ends the send with the generic signing
        // error; nothing is dialed.
        val signed = try {
            val key = Trx.privKey(seed, Session.index)
            Trx.signTransfer(key, destAddress, sun,
                Hlp.hex(parsed.refBlockBytesHex), Hlp.hex(parsed.refBlockHashHex),
                now + EXPIRE_MS, now)
        } catch (e: Exception) {
            syncFail(theatre, this, st, getString(R.string.err_sign))
            return
        }
        // A signed transaction over 999 bytes is refused before confirmation, since the whole
        // frame must go out on one call.
        if (signed.transaction.size > 999) {
            syncFail(theatre, this, st,
                "This Tron transaction is too large to broadcast over one call. Nothing was sent. " +
                    "Send a smaller amount, or split it into two sends.")
            return
        }
        // The frame is '*', then Hlp.frame of the signed bytes, then '#'; it is built before
        // confirmation and dialed only if the user confirms.
        val star = "*" + Hlp.frame(0, "11", signed.transaction) + "#"
        val pairs = listOf("SENDING" to "${formatTrx(sun)} TRX",
            "TO" to destAddress, "NETWORK" to "Tron", "NETWORK FEE" to TRON_FEE_NOTE)
        ConfirmSend.show(this, pairs, "Confirm and place call") { broadcast(star) }
    }

    /**
     * Shows the theatre area so the refusal written to the status view is visible.
     */
    private fun syncFail(theatre: View, a: TronSendActivity, st: TextView, msg: String) {
        theatre.visibility = View.VISIBLE
        ChainSendUi.refuse(a, st, msg)
    }

    /**
     * Used for hardware-signed transactions, which skip the phone-side size check in
     * onSyncScanned.
     */
    private fun broadcastSigned(a: TronSendActivity, theatre: View, st: TextView, signed: Trx.Signed) {
        // A signed transaction must fit into one call.
        if (signed.transaction.size > 999) {
            syncFail(theatre, a, st,
                "This Tron transaction is too large to broadcast over one call. Nothing was sent.")
            return
        }
        a.broadcast("*" + Hlp.frame(0, "11", signed.transaction) + "#")
    }

    /**
     * Checks run in order: v3 data present, balance pre-check, seed present, fee limit, signing,
     * size, then a TRX check on the real signed size; refusals from TronUsdt also go through
     * usdtRefusal.
     */
    private fun usdtReview(state: TrxState.TrxSendState, fail: (String) -> Unit) {
        // A sync code without v3 data cannot be reviewed for USDT, so the user is told to sync by
        // call.
        val v3 = state.v3 ?: run {
            fail(getString(R.string.u21_need_call))
            return
        }
        val refusal = TronUsdt.preCheck(v3, usdt)
        if (refusal != null) {
            usdtRefusal(refusal, v3, fail)
            return
        }
        val seed = Session.seed
        if (seed == null) {
            fail("Lanternpay locked itself, so nothing was sent. Unlock it and try again.")
            return
        }
        // The fee limit comes from the energy needed for the payee's destByte and the energy price
        // in the sync; null means it would be too high.
        val feeLimit = TronUsdt.feeLimitSun(TronUsdt.energyNeed(v3.destByte), v3.energyFeeSun)
        if (feeLimit == null) {
            usdtRefusal(TronUsdt.Refusal.FeeTooHigh, v3, fail)
            return
        }
        val now = System.currentTimeMillis()
        val signed = try {
            val key = Trx.privKey(seed, Session.index)
            Trx.signTrc20(key, destAddress, usdt,
                Hlp.hex(state.refBlockBytesHex), Hlp.hex(state.refBlockHashHex),
                now + EXPIRE_MS, now, feeLimit)
        } catch (e: Exception) {
            fail(getString(R.string.err_sign))
            return
        }
        if (signed.transaction.size > 999) {
            fail("This Tron transaction is too large to broadcast over one call. Nothing was sent.")
            return
        }
        // The estimate needs the signed transaction size, so the TRX check can only run after
        // signing.
        val estimate = TronUsdt.estimate(v3, signed.transaction.size, feeLimit)
        val refusal1 = TronUsdt.trxCheck(v3, estimate)
        if (refusal1 != null) {
            usdtRefusal(refusal1, v3, fail)
            return
        }
        val star = "*" + Hlp.frame(0, "11", signed.transaction) + "#"
        // Bandwidth reads as free when no TRX burn is estimated; otherwise the burn is shown next
        // to the byte count.
        val bandwidth = if (estimate.bandwidthBurnSun == 0L)
            getString(R.string.u21_bw_free, grp(estimate.bandwidthBytes))
        else
            getString(R.string.u21_bw_burn, grp(estimate.bandwidthBytes), formatTrx(estimate.bandwidthBurnSun))
        val rows = arrayListOf(
            "SENDING" to "${formatTrx(usdt)} USDT",
            "TO" to destAddress,
            "NETWORK" to "Tron (TRC-20)",
            "ENERGY" to getString(R.string.u21_energy_row, grp(estimate.energyNeed), grp(estimate.energyHave)),
            "BANDWIDTH" to bandwidth,
            "TRX burned (estimate)" to "${formatTrx(estimate.totalBurnSun)} TRX",
            "Fee limit" to "${formatTrx(estimate.feeLimitSun)} TRX",
            "USDT balance" to "${formatTrx(v3.usdt)} USDT",
            "TRX balance" to "${formatTrx(v3.trxSun)} TRX")
        val notes = ArrayList<ConfirmSend.Note>()
        // payeeState 2 adds the u21_payee_new note to the confirmation.
        if (v3.payeeState == 2) {
            notes.add(ConfirmSend.Note(getString(R.string.u21_payee_new)))
        }
        // The energy-short note is added only when an energy burn is actually estimated.
        if (estimate.energyShort && estimate.energyBurnSun > 0L) {
            notes.add(ConfirmSend.Note(getString(R.string.u21_energy_short, formatTrx(estimate.energyBurnSun))))
        }
        // The fee info line is always shown; a payee without USDT adds a second line.
        val infos = arrayListOf(getString(R.string.u21_fee_info))
        if (!v3.payeeHoldsUsdt) {
            infos.add(getString(R.string.u21_payee_no_usdt))
        }
        ConfirmSend.show(this, rows, "Confirm and place call", notes, infos) { broadcast(star) }
    }

    /**
     * Every case both writes its message to the status view through fail and shows a refusal sheet
     * with a title.
     */
    private fun usdtRefusal(refusal: TronUsdt.Refusal, v: TrxState.V3, fail: (String) -> Unit) {
        when (refusal) {
            is TronUsdt.Refusal.OwnNotActive -> {
                val body = getString(R.string.u21_own_inactive_b)
                fail(body)
                ConfirmSend.refusal(this, getString(R.string.u21_own_inactive_t), body)
            }
            is TronUsdt.Refusal.UsdtShort -> {
                val body = getString(R.string.u21_usdt_short_b, formatTrx(refusal.have), formatTrx(usdt))
                fail(body)
                // The offer is only made for a balance above zero; sending zero would make isUsdt
                // false and turn the rerun into a TRX send.
                if (refusal.have > 0L) {
                    ConfirmSend.refusalWithOffer(this, getString(R.string.u21_usdt_short_t), body,
                        getString(R.string.u21_send_instead, formatTrx(refusal.have))) {
                        sendAvailableUsdt(refusal)
                    }
                } else {
                    ConfirmSend.refusal(this, getString(R.string.u21_usdt_short_t), body)
                }
            }
            is TronUsdt.Refusal.FeeTooHigh -> {
                // 30,000,000 sun is shown as "30" through formatTrx.
                val body = getString(R.string.u21_fee_high_b, formatTrx(30000000L))
                fail(body)
                ConfirmSend.refusal(this, getString(R.string.u21_fee_high_t), body)
            }
            is TronUsdt.Refusal.TrxShort -> {
                // The needed TRX is rounded up while the balance is not, so the stated need is
                // never below the real shortfall.
                val body = getString(R.string.u21_trx_short_b, formatTrxUp(refusal.need), formatTrx(refusal.have))
                fail(body)
                ConfirmSend.refusal(this, getString(R.string.u21_trx_short_t), body)
            }
        }
    }

    /** Lowers the send to the USDT balance on hand and reviews it again. */
    private fun sendAvailableUsdt(short: TronUsdt.Refusal.UsdtShort) {
        // Overwriting usdt changes what the summary, signing and history use from here on.
        usdt = short.have
        findViewById<TextView>(R.id.summary).text =
            formatTrx(usdt) + " USDT\nto " + Kit.short(destAddress, 8, 4)
        // lastState is set whenever onSyncScanned runs; without it there is nothing to review
        // again.
        val state = lastState ?: return
        onSyncScanned(state)
    }

    /**
     * Does nothing when no tel: URI is pending, as after a permission denial.
     */
    private fun place() {
        val uri = pendingTel ?: return
        // The frame is read back from the part after ",," and TxIds.forFrame derives the id used
        // for confirmation and history; a null id makes rememberRedial clear the redial.
        val ref = TxIds.forFrame(uri.schemeSpecificPart.substringAfter(",,", ""))
        val remember = { d: Uri -> rememberRedial(ref, this, d) }
        // A previous confirmation result is cleared before the new pending confirmation is armed
        // and the call placed.
        Prefs.clearConfirmResult(this)
        remember(uri)
        CallGate.dial(this, uri)
        // Bumped only after dialing, so the reference read in broadcast belongs to this send.
        Prefs.bumpCounter(this)
        History.addSend(this, destAddress, "${amountText} $coin", reference, lineUsed, "Tron", ref)
        placed = true
        // sendWait gets the same remember function so it can arm the redial again later.
        sendWait?.placed(uri, ref, reference, rearmWith = remember)
    }

    /** Arms the redial and pending confirmation when the frame has a transaction id; otherwise clears the redial. */
    private fun rememberRedial(star: String?, a: TronSendActivity, uri: Uri) {
        // Receives the transaction id from place; the pending confirmation scope is reset to 0 and
        // an empty string each time.
        if (star != null) {
            Prefs.setPendingConfirm(a, star, "Tron")
            Prefs.setPendingConfirmScope(a, 0L, "")
            Prefs.setRedial(a, uri.toString())
        } else {
            Prefs.clearRedial(a)
        }
    }

    private fun placeSync() {
        // A USDT request also passes the amount and destination; a TRX request passes neither.
        if (isUsdt)
            CallSync.placeRequestCall(this, CHAIN_CODE, ownAddr, "USDT", "Tron",
                usdt, destAddress)
        else
            CallSync.placeRequestCall(this, CHAIN_CODE, ownAddr, "Tron", "Tron")
    }

    private fun requestSyncCall() {
        // Request code 2 in onRequestPermissionsResult continues with placeSync once the
        // permission is granted.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            placeSync()
        else
            PermissionGate.request(this, Manifest.permission.CALL_PHONE, 2)
    }

    /** Requests the sync call, first letting the default-dialer role be granted when needed. */
    private fun syncByCall() {
        if (!CallSync.supported(this)) return
        // A false return from ensureRoleThenContinue means the request goes ahead here at once; on
        // true it is left to CallSync and to request code 15 in onActivityResult.
        if (!CallSync.ensureRoleThenContinue(this, ::requestSyncCall)) requestSyncCall()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 15 resumes the sync call only when CallSync.afterRole returns true.
        if (requestCode == 15) {
            if (CallSync.afterRole(this)) {
                requestSyncCall()
                return
            }
        } else if (requestCode == 9 && resultCode == RESULT_OK && data != null) {
            val qr = data.getStringExtra("qr")
            if (qr != null) onSyncScanned(qr)
        }
    }

    override fun onBackPressed() {
        // sendWait can consume the back press to keep the user on the screen during a send.
        if (sendWait?.interceptLeave() == true) return
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // The live watcher runs only while the screen is in the foreground.
        live.stop()
        sendWait?.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denied sync-call permission (code 2) leaves the screen as it is.
        if (requestCode == 2) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                placeSync()
                return
            }
        } else {
            if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                place()
                return
            }
            // Clearing pendingTel keeps a later resume or result from dialing this frame; the user
            // must place the send again.
            if (requestCode == 1) {
                PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
                pendingTel = null
                findViewById<TextView>(R.id.status).text =
                    "This send needs calling permission to broadcast. Allow it, then place the send again. Nothing has been sent."
            }
        }
    }

    override fun onResume() {
        super.onResume()
        live.start()
        // After a placed call, the first resume updates the status and clears pendingTel, so only
        // later resumes check for a call-sync result.
        if (placed && pendingTel != null) {
            findViewById<TextView>(R.id.status).text = "Keyed to the line. Reference $reference."
            pendingTel = null
        } else {
            pickUpCallSync()
        }
        sendWait?.onResume()
    }

    companion object {
        const val TRON_FEE_NOTE =
            "Up to about 0.27 TRX, often free. Sending to a brand-new address adds 1.1 TRX."

        /**
         * A 34-character address keeps its first 11 and last 6 characters, 18 in all with the
         * ellipsis; 18 characters or fewer are shown whole.
         */
        private fun shorten(a: String) = if (a.length > 18) a.take(11) + "…" + a.takeLast(6) else a
        /**
         * Moves the point six places, so 1,500,000 becomes "1.5" and 2,000,000 becomes "2"; it is
         * also applied to USDT base units.
         */
        fun formatTrx(sun: Long) = java.math.BigDecimal(sun).movePointLeft(6).stripTrailingZeros().toPlainString()
        // Rounds up to 0.1 TRX, so a 0.42 shortfall reads "0.5", not "0.4".
        fun formatTrxUp(sun: Long) = java.math.BigDecimal(sun).movePointLeft(6)
            .setScale(1, java.math.RoundingMode.CEILING).stripTrailingZeros().toPlainString()
        /**
         * After trimming, an address passes only if it starts with T and decodes to 21 bytes; any
         * decoding exception counts as not plausible.
         */
        fun plausibleAddress(addr: String) = try {
            addr.trim().startsWith("T") && Trx.decodeAddress(addr.trim()).size == 21
        } catch (e: Exception) { false }
        /**
         * Example: "1.5" gives 1,500,000; more than six decimals makes setScale throw, and a
         * result beyond Long range makes longValueExact throw.
         */
        fun toSun(human: String) = java.math.BigDecimal(human.trim())
            .movePointRight(6).setScale(0, java.math.RoundingMode.UNNECESSARY).longValueExact()
    }
}
