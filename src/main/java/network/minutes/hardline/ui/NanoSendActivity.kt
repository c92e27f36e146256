/*
 * Drives one Nano operation from intent to placed call: a send, a fold of pending receivables, or
 * a representative change, chosen by the mode extra and checked in onCreate. The account state
 * comes either from a scanned QR or from a sync call whose result lands in prefs. onSynced checks
 * that state against the own address and the last seen balance, then review builds the confirm
 * screen for the mode. Confirming signs locally in signAndSend, broadcast turns the blocks into a
 * dial string, and place dials it, arms redial and confirmation prefs and writes history. SendWait
 * follows the placed call and calls onIncluded; the lifecycle callbacks forward to it and to the
 * prefs watcher.
 */
package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.Context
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
import java.math.BigInteger
import network.minutes.hardline.R
import network.minutes.hardline.hlp.GridCaps
import network.minutes.hardline.hlp.Nano
import network.minutes.hardline.hlp.NanoGuard
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.ChainSyncBook
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.NanoSeen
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
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.TopBar

/**
 * Nano payments on the send-by-call flow.
 *
 * Modes:
 *   send:    destination + raw amount (the confirm screen shows XNO).
 *   receive: no destination; fold claimable receivables.
 *   rep:     change representative to a given nano_ address.
 */
class NanoSendActivity : Activity() {

    /**
     * One of the MODE_ constants from the intent; it selects the validation in onCreate, the
     * review path and the history entry written in place.
     */
    private var mode = MODE_SEND
    private var destText = ""               // canon nano_ dest (send) / rep target (rep)
    /**
     * Public key parsed from destText in send mode; null when the text is not a valid address,
     * which stops onCreate.
     */
    private var dest: ByteArray? = null
    /**
     * Public key of the wanted representative in rep mode; reviewRep relies on onCreate having
     * made it non-null.
     */
    private var newRep: ByteArray? = null
    /**
     * Amount in raw units, parsed from the raw extra; a non-numeric extra becomes zero and fails
     * validation. reviewSend may lower it to the affordable offer.
     */
    private var amount: BigInteger = BigInteger.ZERO

    /**
     * The three last* fields remember the latest signing and state so place and onIncluded can log
     * history, arm prefs and read the final balance after the confirm callback returns.
     */
    private var lastSigned: Nano.Signed? = null
    private var lastKind: Nano.Kind? = null
    private var lastState: Nano.State? = null
    /** Set when the user accepted a sync showing a lower balance than last seen. */
    private var lowerSeen = false

    /**
     * Taken from the prefs counter in broadcast; the counter is only bumped in place, so a denied
     * call permission leaves the same number for the retry.
     */
    private var reference = 0
    private var lineUsed = ""
    /**
     * Set once a call was dialled; onResume uses it with pendingTel to show the keyed status
     * instead of looking for a sync result.
     */
    private var placed = false
    /**
     * Dial URIs built in broadcast and consumed by place; pendingRawTel is null when the raw frame
     * could not be built.
     */
    private var pendingTel: Uri? = null
    private var pendingRawTel: Uri? = null
    /**
     * Time the last sync call was asked for; stays zero when the state came only from a scanned
     * QR, and is passed to ChainSyncBook with the record.
     */
    private var syncAskedAt = 0L
    /**
     * Created only after validation succeeds, so a null here means the screen is showing an error
     * sheet; onResume and the live watcher return early on that.
     */
    private var sendWait: SendWait? = null

    /** Picks up a call-sync result while the screen is live. */
    private val live = LiveState(this, { isFlashResult(it) }) {
        // Only prefs keys matching isFlashResult reach this, and only while started between
        // onResume and onPause.
        if (sendWait != null) pickUpCallSync()
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Stops setup entirely when the lock guard bounces the screen, before any layout or key
        // material is touched.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps the window out of screenshots and the recents thumbnail while
        // addresses and amounts are shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_chain_send)
        TopBar.install(this)
        Edge.fit(this)
        Kit.coinTitle(this, "XNO")

        // Hardware sessions are turned away with an error sheet; both the button and dismissal
        // finish the activity.
        if (Session.isHardware()) {
            Sheet.info(this, getString(R.string.b24_nano_hw_t),
                getString(R.string.b24_nano_hw_b), "Go back",
                Banner.Kind.ERROR) { finish() }.onDismiss { finish() }
            return
        }

        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_SEND
        val open = Session.isOpen() && getOwnAddr().isNotEmpty()
        val ok = when (mode) {
            MODE_SEND -> {
                // The address is canonicalised before parsing, so destText is the form shown on
                // the confirm screen and stored in history; a null canonical form becomes an empty
                // string and pubOf then yields null.
                destText = Nano.canonical(intent.getStringExtra(EXTRA_TO)?.trim().orEmpty()).orEmpty()
                dest = Nano.pubOf(destText)
                amount = try { BigInteger(intent.getStringExtra(EXTRA_RAW) ?: "0") } catch (e: Exception) { BigInteger.ZERO }
                // A send needs an open session with a derivable own address, a parsed non-burn
                // destination and a strictly positive amount; any failure shows the same error
                // sheet.
                open && dest != null && !Nano.isBurn(dest!!) && amount.signum() > 0
            }
            MODE_RECEIVE -> open
            MODE_REP -> {
                destText = Nano.canonical(intent.getStringExtra(EXTRA_REP)?.trim().orEmpty()).orEmpty()
                newRep = Nano.pubOf(destText)
                open && newRep != null && !Nano.isBurn(newRep!!)
            }
            else -> false
        }
        // Every invalid case ends here without creating SendWait, so later lifecycle callbacks
        // stay inert.
        if (!ok) {
            Sheet.info(this, "This can't continue",
                "Nothing was sent. Something in this Nano request was missing or not valid. Go back and start again.",
                "Go back", Banner.Kind.ERROR) { finish() }.onDismiss { finish() }
            return
        }

        // includedText picks the success wording from lastKind, which signAndSend sets before the
        // call; staleAction offers a fresh sync call only when SendWait asks for it.
        sendWait = SendWait(this,
            status = findViewById<TextView>(R.id.status),
            line = findViewById<LineView>(R.id.line),
            includedText = { net: String, short: String ->
                when (lastKind) {
                    Nano.Kind.RECEIVE -> getString(R.string.b24_nano_received)
                    Nano.Kind.CHANGE -> getString(R.string.b24_nano_rep_done)
                    else -> "Sent. The line published the exact blocks you signed to $net ($short). Nano usually confirms in seconds."
                }
            },
            onIncluded = { onIncluded() },
            staleAction = { show: Boolean ->
                if (show) getString(R.string.d21_sync_again) to { syncByCall() } else null
            },
        )

        findViewById<TextView>(R.id.title).text = when (mode) {
            MODE_RECEIVE -> getString(R.string.b24_nano_title_receive)
            MODE_REP -> getString(R.string.b24_nano_title_rep)
            else -> "Send Nano"
        }
        findViewById<TextView>(R.id.addrlabel).text = "Your Nano address"
        findViewById<TextView>(R.id.syncdesc).text = getString(R.string.b24_nano_sync_desc)

        // The QR carries the sync URL for this account.
        try {
            // The QR is rendered at 464 by 464 pixels and copied pixel by pixel into an RGB_565
            // bitmap; any encoding error leaves the image empty but the screen usable.
            val m = QRCodeWriter().encode(getSyncUrl(), BarcodeFormat.QR_CODE, 464, 464)
            val bmp = Bitmap.createBitmap(464, 464, Bitmap.Config.RGB_565)
            for (x in 0 until 464) for (y in 0 until 464)
                bmp.setPixel(x, y, if (m.get(x, y)) Color.parseColor("#050505") else Color.WHITE)
            findViewById<ImageView>(R.id.urlqr).apply {
                setBackgroundColor(Color.WHITE); setPadding(18, 18, 18, 18); setImageBitmap(bmp)
            }
        } catch (e: Exception) { /* non-fatal */ }

        val addr = getOwnAddr()
        findViewById<TextView>(R.id.addr).apply {
            text = addr
            setOnClickListener { copyAddress(this@NanoSendActivity, addr, it) }
        }
        findViewById<Button>(R.id.scanBtn).setOnClickListener {
            Fx.tick(it)
            startActivityForResult(
                Intent(this, QrScanActivity::class.java).putExtra("kind", "code"),
                REQ_SCAN,
            )
        }

        // The call-sync button is forced visible and its alternative text hidden, so syncing by
        // call is offered alongside scanning.
        findViewById<TextView>(R.id.callSyncOr).visibility = View.GONE
        findViewById<Button>(R.id.callSyncBtn).apply {
            visibility = View.VISIBLE
            setOnClickListener { Fx.tick(it); syncByCall() }
        }
        CallSync.installProgress(this, "52") { syncByCall() }

        val m = mode
        // The summary row differs per mode: the formatted amount and destination for send, a fixed
        // label and the own address for receive, and the new representative for rep.
        val (sum, payee) = when (m) {
            MODE_RECEIVE -> "Incoming payments" to addr
            MODE_REP -> "Representative" to destText
            else -> Nano.fmt(amount) to destText
        }
        ChainSendUi.finish(this, "Nano", "XNO", sum, payee, addr, null)
        ContextHelp.attach(this, R.string.ch_chain_t, R.string.ch_chain_b, "sync")
        Fx.stagger(findViewById<View>(R.id.summary), findViewById<View>(R.id.syncNote) ?: findViewById<View>(R.id.urlqr))
    }

    override fun onResume() {
        super.onResume()
        // Nothing to resume when onCreate stopped early.
        sendWait ?: return
        live.start()
        // The first resume after dialling only reports the reference and clears pendingTel, so
        // later resumes fall through to picking up sync results.
        if (placed && pendingTel != null) {
            findViewById<TextView>(R.id.status).text = "Keyed to the line. Reference $reference."
            pendingTel = null
        } else {
            pickUpCallSync()   // an already-received code might be waiting
        }
        sendWait?.onResume()
    }

    override fun onPause() { super.onPause(); live.stop(); sendWait?.onPause() }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // SendWait may hold the user on the screen while a placed call is still awaited.
        if (sendWait?.interceptLeave() == true) return
        super.onBackPressed()
    }

    /**
     * Returns an empty string when the session has no seed or derivation throws; onCreate treats
     * that as a closed session.
     */
    private fun getOwnAddr(): String = Session.seed?.let {
        runCatching { Nano.address(it, Session.index) }.getOrNull()
    }.orEmpty()

    /** What we put in the sync QR. */
    private fun getSyncUrl(): String = "https://sync.example/sync?a=${getOwnAddr()}&chain=nano"

    // ---- the keyed-call sync ------------------------------------------------

    /** Asks for the call role if needed, then places the sync call; the result
     *  lands in prefs, where [pickUpCallSync] takes it into the review. */
    private fun syncByCall() {
        val cs = CallSync
        if (!cs.supported(this)) return
        // When the call role must first be granted, the continuation runs later and this path
        // returns; otherwise the call goes out at once.
        if (cs.ensureRoleThenContinue(this, onReady = { requestSyncCall() })) return
        requestSyncCall()
    }

    private fun requestSyncCall() {
        // Without CALL_PHONE, the request goes out with code 2 and onRequestPermissionsResult
        // retries this method once granted.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) !=
            PackageManager.PERMISSION_GRANTED) {
            PermissionGate.request(this, Manifest.permission.CALL_PHONE, 2); return
        }
        syncAskedAt = System.currentTimeMillis()
        CallSync.placeRequestCall(this, "52", getOwnAddr(), "XNO", "Nano", questionCost = pendingAsk())
    }

    /** "p0" when a rep change is asked or the known balance already covers the
     *  send; nothing for receive or when no usable balance is known. */
    private fun pendingAsk(): String = when (mode) {
        MODE_REP -> "p0"
        MODE_RECEIVE -> ""
        else -> {
            // Compares the cached synced balance with the amount; for example a cached 3 XNO
            // against a 2 XNO send gives "p0", against 5 XNO gives nothing.
            val local = ChainSyncBook.nano(this, getOwnAddr())
            if (local != null && local.balance >= amount) "p0" else ""
        }
    }

    /** Prefs keys that carry a call-sync result. */
    private fun isFlashResult(key: String) =
        key.startsWith("ff_result_")

    private fun pickUpCallSync() {
        // The result is cleared before it is processed, so the live watcher and onResume cannot
        // feed the same record into the review twice.
        val qr = Prefs.fullFlashResult(this, "52") ?: return
        Prefs.clearFullFlashResult(this, "52")
        Snack.show(this, "Synced. Check the details, then place the call.", Snack.Kind.SUCCESS)
        onSynced(qr)
    }

    // ---- sync ------------------------------------------------------------

    /** Take a sync record into the review. */
    private fun onSynced(qr: String) {
        // Rejects anything that does not parse as a sync record or belongs to another address
        // before any balance is recorded.
        val st = Nano.parseHls2(qr)
        if (st == null) {
            fail(getString(R.string.b24_nano_not_code)); return
        }
        if (st.address != getOwnAddr()) {
            fail(getString(R.string.b24_nano_other_wallet)); return
        }
        // A balance lower than last seen may mean stale data -- the user
        // decides before the review trusts it.
        val seen = NanoSeen.seen(this, getOwnAddr())
        // When a confirmation is needed the flow pauses on the sheet; cancelling or dismissing it
        // ends with a failure message and nothing is recorded.
        if (NanoGuard.needsConfirm(seen, st.balance)) {
            Sheet.confirm(this,
                getString(R.string.n35_lower_t),
                getString(R.string.n35_lower_b, fmt(seen!!.raw), fmt(st.balance)),
                getString(R.string.n35_continue),
                onCancel = { fail(getString(R.string.n35_cancelled)) },
                onCancelOnDismiss = true,
                onYes = { accept(st, qr, lowerSeen = true) },
            )
            return
        }
        accept(st, qr, false)
    }

    private fun accept(st: Nano.State, qr: String, lowerSeen: Boolean) {
        // Kept so every later confirm screen in this session leads with the lower-balance note.
        this.lowerSeen = lowerSeen
        // Record the balance just validated; later syncs compare against it.
        NanoSeen.set(this, getOwnAddr(), st.balance)
        // Caches the raw record against the own address with the time the sync was asked, which
        // pendingAsk reads on the next sync request.
        ChainSyncBook.noteNano(this, getOwnAddr(), qr.trim(), syncAskedAt)
        review(st)
    }

    // ---- review: build + sign, all local ----------------------------------

    private fun review(st: Nano.State) {
        // Clears any earlier refusal so a repeated review, such as after accepting an offer,
        // starts from a clean screen.
        ChainSendUi.clearRefusal(this)
        lastState = st
        when (mode) {
            MODE_RECEIVE -> reviewReceive(st)
            MODE_REP -> reviewRep(st)
            else -> reviewSend(st)
        }
    }

    private fun reviewReceive(st: Nano.State) {
        // With no receivables there is nothing to sign, so the user gets a refusal instead of an
        // empty confirm screen.
        if (st.pending.isEmpty()) {
            refuse(getString(R.string.b24_nano_nothing_t),
                getString(R.string.b24_nano_nothing_b))
            return
        }
        // Fold at most four receivables, in the order returned.
        val take = st.pending.take(4)
        // The total covers only the taken receivables; for receivables of 1, 2, 3, 4 and 5 XNO the
        // screen shows 10 XNO from 4 payments.
        var sum = BigInteger.ZERO
        for (p in take) sum = sum.add(p.amount)
        val rows = arrayListOf(
            "RECEIVING" to fmt(sum),
            "PAYMENTS" to "${take.size}",
            "TO" to getOwnAddr(),
            "NETWORK" to "Nano",
            "NETWORK FEE" to getString(R.string.b24_nano_no_fee),
            "BALANCE AFTER" to fmt(st.balance.add(sum)),
        )
        val notes = buildList<ConfirmSend.Note> {
            // Inserted at index zero so the lower-balance note leads the list.
            lowerNote()?.let { add(0, it) }
            if (!st.opened)
                add(ConfirmSend.Note(getString(R.string.b24_nano_open_note, Kit.short(Nano.addressOf(st.rep), 10, 6))))
            if (st.more)
                add(ConfirmSend.Note(getString(R.string.b24_nano_more_note),
                    Tok.MUTED))
        }
        // Call length uses one block per receivable; for two receivables callSeconds gives 131
        // seconds, shown as about 3 minutes.
        ConfirmSend.show(this, rows, "Confirm and place call", notes,
            listOf("About ${callSeconds(take.size, take.size, false, false) / 60 + 1} minutes of tones.",
                getString(R.string.b24_nano_work_info))) {
            signAndSend(st, Nano.Kind.RECEIVE, take.map { it.hash }, null, null, null)
        }
    }

    private fun reviewRep(st: Nano.State) {
        if (!st.opened) {
            refuse(getString(R.string.b24_nano_unopened_t),
                getString(R.string.b24_nano_unopened_b))
            return
        }
        // Changing to the representative already set would publish a pointless block, so it is
        // refused.
        if (st.rep.contentEquals(newRep!!)) {
            refuse(getString(R.string.b24_nano_rep_same_t),
                getString(R.string.b24_nano_rep_same_b))
            return
        }
        val rows = listOf(
            "NEW REPRESENTATIVE" to destText,
            "CURRENT" to Nano.addressOf(st.rep),
            "NETWORK" to "Nano",
            "NETWORK FEE" to getString(R.string.b24_nano_no_fee),
            "BALANCE" to fmt(st.balance),
        )
        ConfirmSend.show(this, rows, "Confirm and place call",
            lowerNote()?.let { listOf(it) } ?: emptyList(),
            listOf(getString(R.string.b24_rep_row_b), getString(R.string.b24_nano_work_info))) {
            signAndSend(st, Nano.Kind.CHANGE, emptyList(), null, null, newRep)
        }
    }

    private fun reviewSend(st: Nano.State) {
        // An unopened account with nothing pending has no block to build on, so it is refused
        // before the amount is checked.
        if (!st.opened && st.pending.isEmpty()) {
            refuse(getString(R.string.b24_nano_unopened_t),
                getString(R.string.b24_nano_unopened_b))
            return
        }
        val balance = st.balance
        // Fold as many pending receives as the amount needs -- at least one
        // when the account is not opened yet.
        val fold = mutableListOf<Nano.Pending>()
        var afterRecv = balance
        for (p in st.pending) {
            // Stops once the balance covers the amount, except that an unopened account must fold
            // at least one receivable to open it. Example: opened, balance 5, amount 8, pending 2,
            // 4, 1: folds 2 and 4, ending at 11.
            if (afterRecv >= amount && (st.opened || fold.isNotEmpty())) break
            fold += p
            afterRecv = afterRecv.add(p.amount)
        }
        // Even after folding every pending receivable the amount is not covered; the screen
        // reports the reachable total.
        if (afterRecv < amount) {
            val t = getString(R.string.b24_nano_over_t)
            val b = getString(R.string.b24_nano_over_b, fmt(afterRecv))
            fail("$t. Nothing was sent. $b")
            // Offer the send that is affordable, when anything is reachable.
            if (afterRecv.signum() > 0) {
                val offer = afterRecv
                ConfirmSend.refusalWithOffer(this, t, b,
                    getString(R.string.d21_send_instead, fmt(offer)),
                ) {
                    // Accepting the offer lowers the amount to the reachable total, refreshes the
                    // summary and reruns the review on the same state, which now folds enough to
                    // cover it.
                    amount = offer
                    ChainSendUi.finish(this, "Nano", "XNO", Nano.fmt(offer), destText, getOwnAddr(), null)
                    review(st)
                }
            } else {
                ConfirmSend.refusal(this, t, b)
            }
            return
        }
        var sum = BigInteger.ZERO; for (p in fold) sum = sum.add(p.amount)
        val rows = arrayListOf(
            "SENDING" to fmt(amount),
            "TO" to destText,
            "NETWORK" to "Nano",
            "NETWORK FEE" to getString(R.string.b24_nano_no_fee),
        )
        if (fold.isNotEmpty()) {
            rows += "RECEIVED FIRST" to fmt(sum)
        }
        // With the example above, 11 minus 8 leaves a balance of 3 after the send.
        val balanceAfter = afterRecv.subtract(amount)
        rows += "BALANCE AFTER" to fmt(balanceAfter)
        val notes = buildList<ConfirmSend.Note> {
            lowerNote()?.let { add(it) }
            if (fold.isNotEmpty()) {
                add(ConfirmSend.Note(getString(R.string.b24_nano_recv_note, fold.size, fmt(sum))))
            }
            if (!st.opened)
                add(ConfirmSend.Note(getString(R.string.b24_nano_open_note,
                    Kit.short(Nano.addressOf(st.rep), 10, 6))))
            // Receivables left unfolded are mentioned so the user knows they remain claimable
            // later.
            val more = st.pending.size - fold.size
            if (more > 0) add(ConfirmSend.Note(getString(R.string.b24_nano_pending_note, more), Tok.MUTED))
        }
        // One send block when nothing is folded; otherwise receive blocks first.
        val kind = if (fold.isEmpty()) Nano.Kind.SEND else Nano.Kind.RECEIVE_SEND
        // Blocks are the folded receives plus the send; a plain send gives 109 seconds, shown as
        // about 2 minutes.
        ConfirmSend.show(this, rows, "Confirm and place call", notes,
            listOf("About ${callSeconds(fold.size + 1, fold.size, true, false) / 60 + 1} minutes of tones.",
                getString(R.string.b24_nano_work_info))) {
            signAndSend(st, kind, fold.map { it.hash }, dest, amount, null)
        }
    }

    /** Rough length of the tone call in seconds for the given blocks and receives. */
    private fun callSeconds(blocks: Int, receives: Int, sendsAmount: Boolean, needsWork: Boolean): Int {
        // Each receive adds 4 to the per-call part plus a single 1, and the fixed 38 is always
        // added; the total is scaled by 2.42, offset by 12 and divided by 3.3.
        var perCall = if (receives > 0) receives * 4 + 1 else 0
        perCall += 38
        return (((blocks * 64 + (perCall + (if (sendsAmount) 42 else 0) + (if (needsWork) 32 else 0))) * 2.42 + 12) / 3.3).toInt()
    }

    /** Note that leads the confirm screen after a lower balance was accepted. */
    private fun lowerNote(): ConfirmSend.Note? =
        if (lowerSeen) ConfirmSend.Note(getString(R.string.n35_lower_note)) else null

    // ---- broadcast ---------------------------------------------------------

    private fun signAndSend(
        st: Nano.State, kind: Nano.Kind, receives: List<ByteArray>,
        sendTo: ByteArray?, sendRaw: BigInteger?, changeTo: ByteArray?,
    ) {
        val seed = Session.seed
        // The seed may have gone since the review was built, so signing is refused with the locked
        // message.
        if (seed == null) { fail(getString(R.string.d21_locked)); return }
        // Tests a single capability bit from the stored grid caps and passes the result to the
        // signer.
        val brightness20k = (Prefs.gridCaps(this) and GridCaps.NANO_PRIOR_V1) != 0
        val signed = try {
            Nano.sign(
                seed, Session.index, st, kind, receives,
                sendTo, sendRaw, changeTo, brightness20k,
            )
        } catch (e: Exception) {
            // Signing errors end the flow with a message; lastKind stays unchanged, so nothing is
            // broadcast.
            fail(getString(R.string.err_sign)); return
        }
        lastKind = kind
        broadcast(signed)
    }

    private fun broadcast(signed: Nano.Signed) {
        // The compact frame is required to dial; the raw frame is optional and its failure only
        // removes the fallback.
        val desc = try { Nano.compactFrame(signed) } catch (e: Exception) { fail(getString(R.string.err_sign)); return }
        val raw = try { Nano.rawFrame(signed) } catch (e: Exception) { null }

        lastSigned = signed
        val theatre = findViewById<View>(R.id.theatre)
        val status = findViewById<TextView>(R.id.status)
        reference = Prefs.counter(this)
        lineUsed = DialPlan.pick(this)

        theatre.visibility = View.VISIBLE
        Fx.stagger(theatre)
        status.visibility = View.VISIBLE
        status.text = "Signed on this phone. Reference $reference."

        val line = findViewById<LineView>(R.id.line)
        line.runProgress(1600L)
        val digits = findViewById<TextView>(R.id.digits)
        Fx.ticker(digits, desc.take(48) + "…", 30L) {
            status.text = "Placing the call now. The call is the send, so keep it open until you hear the result."
            // The dial string is the line number, two commas as dial pauses, then the frame;
            // Uri.encode leaves commas, star and plus unescaped so the dialer sees them.
            pendingTel = Uri.parse("tel:" + Uri.encode("$lineUsed,,$desc", ",*+"))
            pendingRawTel = raw?.let { Uri.parse("tel:" + Uri.encode("$lineUsed,,$it", ",*+")) }
            // Dialling waits 500 ms after the ticker finishes; without CALL_PHONE the request uses
            // REQ_CALL and place runs from the permission result.
            Handler(Looper.getMainLooper()).postDelayed({
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    place()
                } else {
                    PermissionGate.request(this, Manifest.permission.CALL_PHONE, REQ_CALL)
                }
            }, 500)
        }
    }

    // ---- result ----------------------------------------------------------

    /** Pending confirmation + armed redial for the placed call. */
    private fun arm(tel: Uri, rawTel: Uri?, signed: Nano.Signed) {
        // Stores the expected transaction id and the redial strings so confirmation and redial can
        // work after the activity is gone.
        Prefs.setPendingConfirm(this, signed.txidHex, "Nano")
        Prefs.setPendingConfirmScope(this, 0L, "")
        Prefs.setRedial(this, tel.toString())
        // A null raw URI clears the stored fallback rather than leaving an earlier one.
        Prefs.setRawFallback(this, rawTel?.toString())
    }

    private fun place() {
        val tel = pendingTel ?: return
        val signed = lastSigned ?: return
        val rawTel = pendingRawTel
        // A stale result must not be taken for this call's confirmation.
        Prefs.clearConfirmResult(this)
        arm(tel, rawTel, signed)
        CallGate.dial(this, tel)
        // The reference counter only advances once a call is actually dialled.
        Prefs.bumpCounter(this)
        // The post-call balance becomes the seen value, so the next sync is compared against what
        // this call should leave.
        NanoSeen.set(this, getOwnAddr(), signed.blocks.last().balance)
        when (lastKind) {
            Nano.Kind.RECEIVE -> {
                val post = signed.blocks.last().balance
                // Without a remembered state the pre-balance equals the post-balance, so the
                // logged amount is zero.
                val pre = lastState?.balance ?: signed.blocks.last().balance
                val recv = post.subtract(pre)
                History.addSend(this, getOwnAddr(), "${Nano.fmt(recv)} XNO incoming",
                    reference, lineUsed, chain = "Nano", txid = signed.txid,
                    titleOverride = "Receive ${Nano.fmt(recv)} XNO")
            }
            Nano.Kind.CHANGE ->
                History.addSend(this, destText, "representative change",
                    reference, lineUsed, chain = "Nano", txid = signed.txid,
                    titleOverride = "Representative change")
            else -> History.addSend(this, destText, fmt(amount), reference, lineUsed,
                chain = "Nano", txid = signed.txid)
        }
        placed = true
        // rearmWith keeps the raw fallback only when redialling the same URI; any other dial
        // string arms without it.
        sendWait?.placed(tel, signed.txidHex, reference, rawTel,
            rearmWith = { d: Uri ->
                arm(d, if (rawTel == null || d != tel) null else rawTel, signed)
            })
    }

    // ---- helpers -----------------------------------------------------------

    private fun fail(msg: String) {
        // The status view lives in the theatre, so it is made visible before the message goes in.
        findViewById<View>(R.id.theatre).visibility = View.VISIBLE
        val s = findViewById<TextView>(R.id.status)
        ChainSendUi.refuse(this, s, msg)
    }

    private fun refuse(title: String, body: String) {
        // Used for refusals that also need a sheet; fail alone writes only the status line.
        fail("$title. Nothing was sent. $body")
        ConfirmSend.refusal(this, title, body)
    }

    private fun fmt(raw: BigInteger): String = Nano.fmt(raw) + " XNO"

    private fun onIncluded() {
        // The cached sync record is dropped since the included blocks changed the balance, and the
        // new balance is stored as an echo under the coin, chain and account scope, in seconds and
        // milliseconds.
        val signed = lastSigned ?: return
        val ownAddr = getOwnAddr()
        ChainSyncBook.forgetNano(this, ownAddr)
        val key = "XNO|Nano" + Accounts.scope(this)
        val now = System.currentTimeMillis()
        Prefs.setEchoBalance(this, key, Nano.fmt(signed.blocks.last().balance), now / 1000)
        Prefs.setEchoBalanceReqAt(this, key, now)
    }

    private fun copyAddress(ctx: Context, addr: String, v: View) {
        Fx.tick(v)
        Clip.copy(ctx, "address", addr)
        Snack.show(this, "Address copied.", Snack.Kind.SUCCESS)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 15 returns from the call-role request; the sync call is placed only if
            // CallSync reports the role is now held.
            15 -> if (CallSync.afterRole(this)) requestSyncCall()
            REQ_SCAN -> if (resultCode == Activity.RESULT_OK && data != null)
                // A scanned QR takes the same path as a call-sync result, including the address
                // and lower-balance checks.
                data.getStringExtra("qr")?.let { onSynced(it) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, p: Array<String>, g: IntArray) {
        // Code 2 comes from requestSyncCall; a denial there is ignored and the user can tap sync
        // again.
        if (requestCode == 2) {
            if (g.isNotEmpty() && g[0] == PackageManager.PERMISSION_GRANTED) {
                requestSyncCall()
                return
            }
        } else {
            if (requestCode == REQ_CALL && g.isNotEmpty() && g[0] == PackageManager.PERMISSION_GRANTED) {
                place()
                return
            }
            // A denied call permission drops pendingTel, so a later resume does not report the
            // call as keyed.
            if (requestCode == REQ_CALL) {
                PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
                pendingTel = null
                findViewById<TextView>(R.id.status).text =
                    "This needs calling permission to broadcast. Allow it, then place it again. Nothing has been sent."
            }
        }
    }

    companion object {
        /**
         * Request codes must stay distinct from the 2 and 15 used inline by the sync path.
         */
        private const val REQ_CALL = 1
        private const val REQ_SCAN = 9

        const val EXTRA_MODE = "mode"
        const val EXTRA_TO = "to"
        /**
         * Carries the amount as a decimal string in raw units.
         */
        const val EXTRA_RAW = "raw"
        const val EXTRA_REP = "rep"

        const val MODE_SEND = "send"
        const val MODE_RECEIVE = "receive"
        const val MODE_REP = "rep"
    }
}
