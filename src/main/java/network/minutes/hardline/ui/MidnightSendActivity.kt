/*
 * Runs one NIGHT send on Midnight that is carried by a phone call, from checking the intent extras
 * and session through dialing the signed transaction. A sync code reaches onSynced from a QR scan,
 * from a sync-by-call result that LiveState or onResume picks up, or from cached coins. onSynced
 * parses the code, checks it is for this wallet, selects coins and opens a confirmation;
 * signAndSend then signs and hands off to broadcast. broadcast stores lastSigned, pendingTel,
 * pendingRawTel, reference and lineUsed, and place() reads them once calling permission is
 * granted. sendWait is built only after onCreate's checks pass, and its null check gates the
 * resume and live-update paths.
 */
package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.crypto.MidnightNative
import network.minutes.hardline.hlp.Midnight
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.OwnCoins
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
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

class MidnightSendActivity : Activity() {

    companion object {
        /**
         * Destination address, trimmed and lowercased in onCreate before payee bytes are derived
         * from it.
         */
        const val EXTRA_TO = "to"
        /**
         * Amount as a Long; a missing extra reads as 0, which onCreate refuses.
         */
        const val EXTRA_STAR = "star"

        /**
         * Permission request code for the send call itself, kept apart from code 2, which
         * onRequestPermissionsResult routes to the sync request call.
         */
        private const val REQ_CALL = 0x01
        /**
         * Result code for QrScanActivity; a scanned value goes into onSynced.
         */
        private const val REQ_SCAN = 0x09
    }

    /** Picks up a sync-by-call result while the screen is live. */
    private val live = LiveState(this, { it.startsWith("ff_result_") }) {
        // sendWait is null when onCreate bailed out, so no sync result is consumed on a screen
        // that never finished setting up.
        if (sendWait != null) pickUpCallSync()
    }

    /**
     * short() can lower this to the largest sendable amount when the user accepts that offer.
     */
    private var amount = 0L
    private var dest = ""
    /**
     * Taken from Prefs.counter in broadcast; place() bumps the counter only after dialing.
     */
    private var reference = 0
    private var lineUsed = ""
    /**
     * Set by place(); onResume uses it with pendingTel to show the keyed status once, instead of
     * looking for a sync result.
     */
    private var placed = false
    private var pendingTel: Uri? = null
    /** Fallback dial built from the raw frame; null when there is none. */
    private var pendingRawTel: Uri? = null

    /** The signed transaction of the armed send, kept so a fallback
     *  dial can re-arm it. */
    private var lastSigned: Midnight.Signed? = null
    /** The shared send-wait lifecycle, built in onCreate. */
    private var sendWait: SendWait? = null

    /**
     * Null when dest gives no payee bytes; onCreate refuses in that case, which is why signAndSend
     * can use payee!!.
     */
    private var payee: ByteArray? = null
    /**
     * Kept so the short-balance offer can run onSynced again on the same code with a new amount.
     */
    private var lastRaw = ""

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Returning here leaves sendWait null, so onResume skips its work for this instance.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps the screen out of screenshots and off non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_chain_send)
        TopBar.install(this)
        Edge.fit(this)
        Kit.coinTitle(this, "NIGHT")
        // For example " Abc " becomes "abc"; a missing extra becomes the empty string.
        dest = intent.getStringExtra(EXTRA_TO)?.trim()?.lowercase().orEmpty()
        payee = Midnight.payeeBytes(dest)
        amount = intent.getLongExtra(EXTRA_STAR, 0L)
        // If any check fails, a sheet is shown and the method returns before sendWait exists;
        // dismissing the sheet also finishes the activity.
        if (!Session.isOpen() || ownAddr().isEmpty() || payee == null || amount <= 0L || !MidnightNative.getAvailable()) {
            Sheet.info(
                this,
                "This send can't continue",
                getString(R.string.m33_cant_continue),
                "Go back",
                Banner.Kind.ERROR,
                { finish() },
            ).onDismiss { finish() }
            return
        }
        sendWait = SendWait(
            this,
            findViewById(R.id.status),
            findViewById(R.id.line),
            staleAction = { b ->
                if (b) getString(R.string.d21_sync_again) to { syncByCall() } else null
            },
            maintenance = SendWait.Maintenance(
                title = getString(R.string.v34_night_refused_t),
                safe = getString(R.string.v34_night_refused_safe),
                reason = getString(R.string.v34_night_refused_reason),
                detail = getString(R.string.v34_night_refused_detail),
            ),
        )
        findViewById<TextView>(R.id.title).text = "Send Night"
        findViewById<View>(R.id.urlqr).visibility = View.GONE
        findViewById<Button>(R.id.scanBtn).setOnClickListener {
            Fx.tick(it)
            startActivityForResult(
                Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), REQ_SCAN
            )
        }
        findViewById<TextView>(R.id.callSyncOr).visibility = View.GONE
        findViewById<Button>(R.id.callSyncBtn).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                Fx.tick(it)
                syncByCall()
            }
        }
        val addr = ownAddr()
        findViewById<TextView>(R.id.addr).apply { text = addr }.setOnClickListener {
            Fx.tick(it)
            Clip.copy(this, "address", addr)
            Snack.show(this, "Address copied.", Snack.Kind.SUCCESS)
        }
        // "53" is the key this screen uses with CallSync and with the Prefs result slot read in
        // pickUpCallSync.
        CallSync.installProgress(this, "53") { syncByCall() }
        // Cached coins go through onSynced with fromCache = true, so they are not recorded into
        // OwnCoins again.
        OwnCoinsUi.install(this, "mn", addr, "NIGHT") { raw -> onSynced(raw, fromCache = true) }
        ChainSendUi.finish(this, "Midnight", "NIGHT", Midnight.fmt(amount), dest, addr, "mn")
        findViewById<TextView>(R.id.syncdesc).text = getString(R.string.m35_sync_desc)
        ContextHelp.attach(this, R.string.ch_chain_t, R.string.ch_chain_b, "sync")
        Fx.stagger(findViewById(R.id.summary), findViewById(R.id.syncNote))
    }

    /** Own address from the session seed; empty for a hardware-bound
     *  session or when derivation fails. */
    private fun ownAddr(): String {
        // A hardware-bound session gives an empty address here, and onCreate refuses an empty
        // address.
        if (Session.isHardware()) return ""
        val m = Session.seed ?: return ""
        return try {
            Midnight.address(m, Session.index)
        } catch (e: Exception) {
            ""
        }
    }

    override fun onActivityResult(req: Int, result: Int, data: Intent?) {
        super.onActivityResult(req, result, data)
        // 15: returning from the call-role request.
        if (req == 15) {
            // A true result from afterRole means the call role is now held, so the request call
            // proceeds.
            if (CallSync.afterRole(this)) requestSyncCall()
        } else if (req == REQ_SCAN && result == Activity.RESULT_OK && data != null) {
            // A cancelled scan or a result with no "qr" extra is ignored.
            data.getStringExtra("qr")?.let { onSynced(it) }
        }
    }

    private fun syncByCall() {
        // Returns silently when call sync is unsupported; when ensureRoleThenContinue returns
        // true, its callback or onActivityResult continues the flow instead.
        if (!CallSync.supported(this) || CallSync.ensureRoleThenContinue(this) { requestSyncCall() }) return
        requestSyncCall()
    }

    /** Places the sync request call, asking for the calling permission
     *  first when it is missing. */
    private fun requestSyncCall() {
        if (checkSelfPermission(Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Code 2 brings a grant back to requestSyncCall through onRequestPermissionsResult.
            PermissionGate.request(this, Manifest.permission.CALL_PHONE, 2)
            return
        }
        CallSync.placeRequestCall(
            this, "53", ownAddr(), "NIGHT", "Midnight", amount,
        )
    }

    private fun accountAfterSign(s: Midnight.Signed) {
        // Any earlier confirm result is cleared before the new spend is armed.
        Prefs.clearConfirmResult(this)
        // The spent inputs are given as pairs of intent hash and output number; a null change
        // output number is passed as 0.
        OwnCoins.armSend(
            this,
            "mn",
            ownAddr(),
            s.txidHex,
            s.inputs.map { it.intentHash to it.outputNo },
            s.changeNo ?: 0L,
            s.change,
        )
    }

    /** Records the pending confirmation and the redial targets. */
    private fun arm(primary: Uri, raw: Uri?, s: Midnight.Signed) {
        Prefs.setPendingConfirm(this, s.txidHex, "Midnight")
        Prefs.setPendingConfirmScope(this, 0L, "")
        Prefs.setRedial(this, primary.toString())
        Prefs.setRawFallback(this, raw?.toString())
    }

    override fun onResume() {
        super.onResume()
        if (sendWait != null) {
            live.start()
            // pendingTel is cleared, so the keyed status shows only on the first resume after
            // dialing and later resumes look for sync results again.
            if (placed && pendingTel != null) {
                findViewById<TextView>(R.id.status).text =
                    "Keyed to the line. Reference $reference."
                pendingTel = null
            } else {
                pickUpCallSync()
            }
            sendWait?.onResume()
        }
    }

    private fun pickUpCallSync() {
        // The stored result is cleared before it is processed, so each result is handled once.
        val raw = Prefs.fullFlashResult(this, "53") ?: return
        Prefs.clearFullFlashResult(this, "53")
        Snack.show(this, "Synced. Check your send, then place the call.", Snack.Kind.SUCCESS)
        onSynced(raw)
    }

    override fun onPause() {
        super.onPause()
        live.stop()
        sendWait?.onPause()
    }

    override fun onBackPressed() {
        // SendWait may hold the user on the screen while a send is pending.
        if (sendWait?.interceptLeave() == true) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, grants: IntArray) {
        // An empty grants array, as from a cancelled request, counts as a denial.
        val granted = grants.isNotEmpty() && grants[0] == PackageManager.PERMISSION_GRANTED
        when (req) {
            REQ_CALL -> if (granted) {
                place()
            } else {
                PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
                // With pendingTel cleared, place() does nothing until broadcast builds a new one.
                pendingTel = null
                findViewById<TextView>(R.id.status).text =
                    "This send needs calling permission to broadcast. Allow it, then place the send again. Nothing has been sent."
            }
            2 ->
                if (granted) requestSyncCall()
        }
    }

    private fun place() {
        val tel = pendingTel ?: return
        val s = lastSigned ?: return
        val rawTel = pendingRawTel
        // Accounting and arming run before CallGate.dial, so the pending confirmation and redial
        // targets are already stored when the dialer takes over.
        accountAfterSign(s)
        arm(tel, rawTel, s)
        CallGate.dial(this, tel)
        // The counter moves on only after dialing; reference keeps the value that was read in
        // broadcast.
        Prefs.bumpCounter(this)
        History.addSend(
            this, dest, fmt(amount), reference, lineUsed, "Midnight", s.txidHex,
            feeDisplay = getString(R.string.m33_fee_row),
        )
        placed = true
        sendWait?.placed(tel, s.txidHex, reference, rawTel) { d ->
            // The raw fallback only applies when redialling the primary line.
            arm(d, if (rawTel != null && d == tel) rawTel else null, s)
        }
    }

    private fun fail(message: String) {
        findViewById<View>(R.id.theatre).visibility = View.VISIBLE
        ChainSendUi.refuse(this, findViewById(R.id.status), message)
    }

    private fun refuse(t: String, b: String) {
        // The status line shows the refusal, and ConfirmSend also shows it in a dialog.
        fail("$t. Nothing was sent. $b")
        ConfirmSend.refusal(this, t, b)
    }

    private fun onSynced(raw: String, fromCache: Boolean = false) {
        ChainSendUi.clearRefusal(this)
        lastRaw = raw
        // A string that does not parse as a code stops here with the not-a-code message.
        val st = Midnight.parseHls2(raw)
            ?: return fail(getString(R.string.m35_not_code))
        // A code for another wallet is refused before coin selection.
        if (st.address != ownAddr()) {
            return fail(getString(R.string.m35_other_wallet))
        }
        // Codes that came from the cache are not recorded again.
        if (!fromCache) {
            OwnCoins.recordSync(
                this, "mn", ownAddr(), 1L,
                st.coins.map { Triple(it.intentHash, it.outputNo, it.value) },
            )
        }
        if (st.coins.isEmpty()) {
            return refuse(getString(R.string.m33_empty_t), getString(R.string.m33_empty_b))
        }
        // If the chosen coins total less than the amount (for example 8 against 10), short() runs
        // instead of the review.
        val chosen = Midnight.select(st.coins, amount)
        if (chosen.sumOf { it.value } < amount) return short(st)
        review(chosen)
    }

    private fun short(st: Midnight.State) {
        val t = getString(R.string.m33_short_t)
        // When max is above zero, accepting the offer sets amount to max, refreshes the summary
        // and re-runs onSynced on lastRaw as a cached code.
        val max = Midnight.maxSend(st.coins)
        val b = getString(R.string.m33_short_b, fmt(max))
        fail("$t. Nothing was sent. $b")
        if (max > 0) {
            ConfirmSend.refusalWithOffer(
                this, t, b, getString(R.string.d21_send_instead, fmt(max)),
            ) {
                amount = max
                ChainSendUi.finish(this, "Midnight", "NIGHT", Midnight.fmt(max), dest, ownAddr(), "mn")
                onSynced(lastRaw, true)
            }
        } else {
            ConfirmSend.refusal(this, t, b)
        }
    }

    private fun review(chosen: List<Midnight.Coin>) {
        // These rows are what the user confirms; fmt adds the NIGHT suffix.
        val rows = arrayOf("SENDING" to fmt(amount), "TO" to dest,
            "NETWORK" to "Midnight", "NETWORK FEE" to getString(R.string.m33_fee_row))
        val note = listOf(ConfirmSend.Note(getString(R.string.m33_public_note)))
        val consequences = listOf(getString(R.string.d21_call_info))
        ConfirmSend.show(
            this, rows.asList(), "Confirm and place call", note, consequences,
        ) { signAndSend(chosen) }
    }

    private fun signAndSend(chosen: List<Midnight.Coin>) {
        val seed = Session.seed ?: return fail(getString(R.string.d21_locked))
        // The TTL comes from the current Unix time in seconds; a null result means the clock check
        // failed.
        val ttl = Midnight.ttlAt(System.currentTimeMillis() / 1000)
            ?: return fail(getString(R.string.m33_clock))
        // Any exception thrown while deriving the key or signing becomes null and is reported as a
        // signing error.
        val s = try {
            Midnight.sign(
                Midnight.privKey(seed, Session.index),
                chosen, payee!!,
                amount, ttl,
            )
        } catch (e: Exception) {
            null
        } ?: return fail(getString(R.string.err_sign))
        broadcast(s)
    }

    private fun broadcast(s: Midnight.Signed) {
        // The compact frame is what the primary dial carries; the raw frame can be null, and then
        // there is no fallback dial.
        val ussd = Midnight.compactFrame(s)
        val raw = Midnight.rawFrame(s)
        // Kept so a fallback dial can re-arm the same transaction.
        lastSigned = s
        val theatre = findViewById<View>(R.id.theatre)
        val status = findViewById<TextView>(R.id.status)
        reference = Prefs.counter(this)
        lineUsed = DialPlan.pick(this)
        theatre.visibility = View.VISIBLE
        Fx.stagger(theatre)
        status.visibility = View.VISIBLE
        status.text = "Signed on this phone. Reference $reference."
        findViewById<LineView>(R.id.line).runProgress(1600L)
        // The ticker shows the first 48 characters of the frame plus an ellipsis, and the call
        // URIs are built only once it completes.
        Fx.ticker(findViewById(R.id.digits), ussd.take(48) + "\u2026", 30L) {
            status.text = "Placing the call now. The call is the send, so keep it open until you hear the result."
            // Commas, "*" and "+" stay unencoded, so the ",," between line and frame remains as
            // two dial pauses; other characters are percent-encoded.
            pendingTel = Uri.parse("tel:" + Uri.encode("${lineUsed},,$ussd", ",*+"))
            pendingRawTel = if (raw != null) Uri.parse("tel:" + Uri.encode("${lineUsed},,$raw", ",*+")) else null
            // Place the call after a short delay.
            Handler(Looper.getMainLooper()).postDelayed({
                if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED
                ) place()
                else PermissionGate.request(this, Manifest.permission.CALL_PHONE, REQ_CALL)
            }, 500L)
        }
    }

    /**
     * Appends the unit, for example Midnight.fmt(v) followed by " NIGHT".
     */
    private fun fmt(v: Long) = Midnight.fmt(v) + " NIGHT"
}
