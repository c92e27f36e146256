/*
 * Drives one send on an account-based chain, taking the chain code, payee and amount from the
 * launching intent. It waits for a synced account state, which arrives from a scanned QR code or
 * from a call-sync result stored in Prefs. onSynced checks that the state belongs to this wallet
 * and hands it to review, which runs the memo checks and the per-chain AcctRules check, then
 * either refuses (sometimes offering the maximum instead) or opens the confirm step. Confirming
 * signs with the seed (signAndSend) or the hardware key (hwReview, signHardware, onHardwareSig),
 * and every path ends in broadcast. broadcast builds a tel URI carrying the frame, and place dials
 * it once CALL_PHONE is granted, reading the pendingTel and lastSigned that broadcast left behind.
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
import android.widget.LinearLayout
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.math.BigInteger

import network.minutes.hardline.R
import network.minutes.hardline.hlp.AcctChains
import network.minutes.hardline.hlp.AcctRules
import network.minutes.hardline.store.ChainSyncBook
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.hw.AcctHw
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
 * Account-chain send screen: syncs the wallet's state, reviews the send against it,
 * signs it (seed or hardware key) and places the call that broadcasts it.
 */
class AcctSendActivity : Activity() {

    /**
     * Set in onCreate only after the intent passed validation. The ::chain.isInitialized checks
     * elsewhere cover the case where onCreate returned before this point.
     */
    private lateinit var chain: AcctChains.Chain
    private lateinit var payee: AcctChains.Payee
    /**
     * An integer amount that fmt shows with chain.decimals. It can later be replaced by the
     * maximum offered from a refusal.
     */
    private var amount: BigInteger = BigInteger.ZERO

    /**
     * The last accepted synced state. staleAction reads it for the ATOM re-sign, and the
     * sync-progress done text reads it to spot an empty wallet.
     */
    private var lastState: AcctChains.State? = null
    /** Cosmos only: a corrected sequence to re-sign with. */
    private var atomSeq: java.math.BigInteger? = null
    /** XLM: the memo goes as an id rather than as text. */
    private var xlmMemoId = false
    /**
     * The counter value read at broadcast time. It is shown in the status and written into
     * History.
     */
    private var reference = 0
    /**
     * The line chosen by DialPlan.pick at broadcast. It prefixes both tel URIs and is recorded in
     * History.
     */
    private var lineUsed = ""
    /**
     * Needed by place to arm and log the send. staleAction also matches its txidHex against a
     * stored sequence fix.
     */
    private var lastSigned: AcctChains.Signed? = null
    /**
     * Set once place has dialed. Together with pendingTel it tells onResume that the screen is
     * coming back from the call.
     */
    private var placed = false
    /**
     * Built in broadcast and consumed by place. It is cleared on a permission denial and on the
     * first resume after dialing, and place does nothing while it is null.
     */
    private var pendingTel: android.net.Uri? = null
    /** The same send as a raw-frame tel URI, when one could be built. */
    private var pendingRawTel: android.net.Uri? = null
    /** When the state was synced; the XTZ expiry estimate counts from here. */
    private var syncedAt: Long = 0L
    /** Set once the person said the payee needs no memo. */
    private var saidPersonal = false
    /**
     * Stays null when the chain has no memo or the summary's parent is not a LinearLayout, so
     * memoText then gives an empty string.
     */
    private var memoField: android.widget.EditText? = null
    /**
     * At most one resume button exists: showResume removes the previous one before adding, and
     * onSynced drops it.
     */
    private var resumeBtn: Button? = null
    /**
     * Created in onCreate after validation, so it is null whenever onCreate returned early; hence
     * the ?. calls.
     */
    private var sendWait: SendWait? = null

    /**
     * Starts empty. isOwn treats an empty own address as a mismatch, so no sync is accepted until
     * an address was obtained.
     */
    private var ownAddrCache = ""

    /**
     * The wallet's own address, asked from whichever side holds the key: the
     * hardware device or the seed. The last good value is kept.
     */
    private val ownAddr: String
        get() {
            // Recomputed on each read. The hardware branch overwrites the cache only on a non-null
            // answer, and the seed branch swallows exceptions, so a failed lookup returns the last
            // good value, or empty if none ever succeeded.
            if (Session.isHardware()) {
                AcctHw.address(chain, Session.index)?.let { ownAddrCache = it }
            } else {
                val seed = Session.seed
                if (seed != null) {
                    try {
                        ownAddrCache = AcctChains.address(chain, seed, Session.index)
                    } catch (e: Exception) {}
                }
            }
            return ownAddrCache
        }

    // A stored call-sync result is picked up while the screen is live.
    private val live = LiveState(this, { it.startsWith("ff_result_") }) {
        // The guard stops a stored result from touching chain on an instance whose onCreate bailed
        // out before setting it.
        if (::chain.isInitialized) pickUpCallSync()
    }

    /**
     * An exhaustive when over the five chains. A new Chain entry stops this from compiling until
     * it is given a name here, in siteKey and in the other state-based whens.
     */
    private val name: String
        get() = when (chain) {
            AcctChains.Chain.ATOM -> "Cosmos"
            AcctChains.Chain.XLM -> "Stellar"
            AcctChains.Chain.TON -> "TON"
            AcctChains.Chain.XTZ -> "Tezos"
            AcctChains.Chain.NEAR -> "NEAR"
        }

    /**
     * TON keeps its own label here, while the other chains use their network value.
     */
    private val net: String
        get() = if (chain == AcctChains.Chain.TON) "TON" else chain.network

    /**
     * The lowercase chain key that goes into the sync request URL.
     */
    private val siteKey: String
        get() = when (chain) {
            AcctChains.Chain.ATOM -> "cosmos"
            AcctChains.Chain.XLM -> "stellar"
            AcctChains.Chain.TON -> "ton"
            AcctChains.Chain.XTZ -> "tezos"
            AcctChains.Chain.NEAR -> "near"
        }

    /**
     * Concatenates the own address, siteKey and payee text into the query. onCreate encodes the
     * result into the on-screen QR code.
     */
    private val syncUrl: String
        get() = "https://sync-host.example/sync?a=" + ownAddr + "&chain=" + siteKey + "&to=" + payee.text

    // -- money format ------------------------------------------------------------

    private fun fmt(a: java.math.BigInteger): String =
        AcctRules.fmt(a, chain.decimals) + " " + chain.ticker
    /**
     * Widens to BigInteger so Long fee fields from the states format the same way as amount.
     */
    private fun fmt(a: Long): String = fmt(java.math.BigInteger.valueOf(a))
    private fun amountLong(): Long {
        // Only amounts in 1..Long.MAX_VALUE pass: a BigInteger of 2^63 has bitLength 64 and
        // throws. The XLM and XTZ builders need a Long, and the throw lands in their try/catch as
        // a signing failure.
        if (amount.signum() <= 0 || amount.bitLength() >= 64) throw IllegalArgumentException("amount out of range")
        return amount.toLong()
    }

    // -- arming ----------------------------------------------------------------

    private fun arm(uri: Uri, raw: Uri?, signed: AcctChains.Signed) {
        // Stores everything a later redial or confirmation needs: the txid to confirm on this
        // network, a reset scope, the URI to redial, and the raw-frame URI (null when no raw frame
        // was built).
        Prefs.setPendingConfirm(this, signed.txidHex, chain.network)
        Prefs.setPendingConfirmScope(this, 0L, "")
        Prefs.setRedial(this, uri.toString())
        Prefs.setRawFallback(this, raw?.toString())
    }

    // -- broadcast ---------------------------------------------------------------

    private fun broadcast(signed: AcctChains.Signed) {
        // A compact frame is mandatory, so its failure aborts the broadcast with err_sign. A
        // raw-frame failure only drops the fallback.
        val frame = try { AcctChains.compactFrame(signed) } catch (e: Exception) {
            fail(getString(R.string.err_sign)); return
        }
        val raw = try { AcctChains.rawFrame(signed) } catch (e: Exception) { null }
        lastSigned = signed
        val theatre = findViewById<View>(R.id.theatre)
        val body = findViewById<TextView>(R.id.digits)
        val status = findViewById<TextView>(R.id.status)
        val line = findViewById<LineView>(R.id.line)
        // Read before dialing; place bumps the counter only after the dial, so this reference is
        // the one shown and logged for this send.
        reference = Prefs.counter(this)
        lineUsed = DialPlan.pick(this)
        // Reveals the call area, runs a 1600 ms progress line and ticks out the first 48 frame
        // characters at 30 ms each. The tel URIs are built and dialing is scheduled only when the
        // ticker finishes.
        theatre.visibility = View.VISIBLE
        Fx.stagger(theatre)
        status.visibility = View.VISIBLE
        status.text = "Signed on this phone. Reference $reference."
        line.runProgress(1600L)
        Fx.ticker(body, frame.take(48) + "\u2026", 30L) {
            status.text = "Placing the call now. The call is the send, so keep it open until you hear the result."
            // The tel URI is the chosen line, two pause characters, then the frame, with its "#"
            // percent-encoded so it reaches the keyer whole. The raw variant uses the same line and layout.
            pendingTel = Uri.parse("tel:" + Uri.encode(lineUsed + ",," + frame, ",*+"))
            // No raw frame means no raw URI, which arm then stores as a null fallback.
            pendingRawTel = raw?.let { Uri.parse("tel:" + Uri.encode(lineUsed + ",," + it, ",*+")) }
            // After 500 ms on the main looper, dials straight away if CALL_PHONE is granted.
            // Otherwise it asks with REQ_CALL, and onRequestPermissionsResult continues into
            // place.
            Handler(Looper.getMainLooper()).postDelayed({
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED) {
                    place(); return@postDelayed
                }
                PermissionGate.request(this, Manifest.permission.CALL_PHONE, REQ_CALL)
            }, 500)
        }
    }

    private fun place() {
        // Returns quietly when there is nothing to place, for example after a denial cleared
        // pendingTel.
        val tel = pendingTel ?: return
        val signed = lastSigned ?: return
        val raw = pendingRawTel
        // Clears any earlier confirm result before arming this send's txid, then dials.
        Prefs.clearConfirmResult(this)
        arm(tel, raw, signed)
        CallGate.dial(this, tel)
        // Bumped only after dialing, so the next broadcast reads a new reference.
        Prefs.bumpCounter(this)
        History.addSend(this, payee.text, fmt(amount), reference, lineUsed, chain.network,
            signed.txid)
        placed = true
        // SendWait gets the dialed URI, txid, reference and raw URI, plus a callback that re-arms
        // for each redial. For example, a redial to a different URI than tel is armed with a null
        // raw fallback.
        sendWait?.placed(tel, signed.txidHex, reference, raw) { d ->
            // A redial keeps the raw fallback only when it dials the original line.
            arm(d, if (raw == null || d != tel) null else raw, signed)
        }
    }

    /**
     * Every failure path shows the call area and writes the refusal into the status view through
     * ChainSendUi.
     */
    private fun fail(reason: String) {
        findViewById<View>(R.id.theatre).visibility = View.VISIBLE
        ChainSendUi.refuse(this, findViewById(R.id.status), reason)
    }

    // -- the one refusal gate ------------------------------------------------

    private fun refuse(state: AcctChains.State, check: AcctRules.Check) {
        // Verdict plus a reason the person can act on.
        val (title, reason) = when (check.why) {
            "over" -> getString(R.string.d21_over_t) to
                getString(R.string.d21_over_b, fmt(check.max ?: java.math.BigInteger.ZERO), keptLine(state))
            "expired" -> getString(R.string.d21_xtz_expired_t) to getString(R.string.d21_xtz_expired_b)
            "implicit_min" -> getString(R.string.d21_near_min_t) to getString(R.string.d21_near_min_b, fmt(check.min ?: java.math.BigInteger.ZERO))
            "no_key" -> getString(R.string.d21_near_key_t) to getString(R.string.d21_near_key_b)
            "named_missing" -> getString(R.string.d21_near_named_t) to getString(R.string.d21_near_named_b, payee.text)
            "frozen" -> getString(R.string.d21_ton_frozen_t) to getString(R.string.d21_ton_frozen_b)
            "unsupported" -> getString(R.string.d21_ton_other_t) to getString(R.string.d21_ton_other_b)
            "no_source" -> getString(R.string.d21_no_source_t) to
                getString(when (chain) {
                    // The no_source body has XLM- and TON-specific wording. Every other chain gets
                    // the generic text, and all three are formatted with the network name.
                    AcctChains.Chain.XLM -> R.string.d21_no_source_xlm
                    AcctChains.Chain.TON -> R.string.d21_no_source_ton
                    else -> R.string.d21_no_source_b
                }, chain.network)
            "create_min" -> getString(R.string.d21_create_min_t) to
                getString(R.string.d21_create_min_b, fmt(check.min ?: java.math.BigInteger.ZERO))
            else -> getString(R.string.d21_over_t) to getString(R.string.d21_generic_b)
        }
        // Each refusal first lands in the status line as "title. Nothing was sent. reason", and
        // then a dialog with the same text is shown.
        fail("$title. Nothing was sent. $reason")
        // The offered-instead send is the maximum; only when that maximum
        // can still reach the payee (a created account takes the chain minimum).
        val max = check.max
        // When no account is being created, any maximum can be offered. For a create, only an XLM
        // state whose maximum reaches xlmCreateMin qualifies; a maximum below that minimum gets
        // the plain refusal.
        val canSend = !check.create ||
            (state is AcctChains.XlmState &&
             max != null && max.compareTo(AcctRules.xlmCreateMin(state)) >= 0)
        // The send-the-maximum offer exists only for an "over" refusal with a positive maximum.
        if (check.why == "over" && max != null && max.signum() > 0 && canSend) {
            ConfirmSend.refusalWithOffer(this, title, reason,
                getString(R.string.d21_send_instead, fmt(max))) {
                // Accepting replaces amount with the maximum, redraws the summary and re-runs
                // review on the same state, so memo and chain checks all run again on the new
                // amount.
                amount = max
                ChainSendUi.finish(this, name, chain.ticker, AcctRules.fmt(amount, chain.decimals),
                    payee.text, ownAddr, null)
                review(state)
            }
        } else {
            ConfirmSend.refusal(this, title, reason)
        }
    }

    /**
     * The amount held back, used in the "over" message. XLM names both the minimum balance and the
     * fee bid, NEAR uses the computed reserve, and XTZ adds storage burn to fees.
     */
    private fun keptLine(state: AcctChains.State): String = when (state) {
        is AcctChains.XlmState -> getString(R.string.d21_kept_xlm,
            fmt(state.minBalance), fmt(state.feeBid))
        is AcctChains.AtomState -> getString(R.string.d21_kept_fee, fmt(state.fee))
        is AcctChains.TonState -> getString(R.string.d21_kept_ton, fmt(state.feeReserve))
        is AcctChains.NearState -> getString(R.string.d21_kept_near,
            fmt(AcctRules.nearReserve(state)))
        is AcctChains.XtzState -> getString(R.string.d21_kept_fee,
            fmt(AcctRules.xtzBurn(state) + AcctRules.xtzFees(state)))
    }

    /**
     * TON and NEAR fees are computed estimates and read "about …". XLM, ATOM and XTZ show values
     * taken from or computed on the synced state without that prefix.
     */
    private fun feeText(state: AcctChains.State): String = when (state) {
        is AcctChains.XlmState -> fmt(state.feeBid)
        is AcctChains.AtomState -> fmt(state.fee)
        is AcctChains.TonState -> "about " + fmt(AcctRules.tonFeeEstimate(state))
        is AcctChains.NearState -> "about " + fmt(AcctRules.nearFee(state))
        is AcctChains.XtzState -> fmt(AcctRules.xtzFees(state))
    }

    // -- review ------------------------------------------------------------------

    /** The memo as typed, trimmed. */
    private fun memoText(): String = memoField?.text?.toString()?.trim().orEmpty()
    /**
     * TON calls the field a comment. Every other chain calls it a memo, in labels, sheets and
     * error text.
     */
    private val memoWord: String
        get() = if (chain == AcctChains.Chain.TON) "comment" else "memo"
    /** The over-length wording, named per chain and per XLM text-vs-id. */
    private fun memoTooLong(): String = when (chain) {
        // These numbers are only put into the message. Whether a memo fits is decided by
        // AcctRules.memoFits. An XLM memo in id mode gets the invalid-id text instead of a length.
        AcctChains.Chain.ATOM -> getString(R.string.d21_memo_long, memoWord, 255)
        AcctChains.Chain.XLM ->
            if (xlmMemoId) getString(R.string.d21_xlm_id_bad)
            else getString(R.string.d21_memo_long, memoWord, 28)
        else -> getString(R.string.d21_memo_long, memoWord, 120)
    }
    /** Checks the synced state against the send and opens the confirm step. */
    private fun review(state: AcctChains.State) {
        // Clears the previous refusal so a re-run shows only the current verdict.
        ChainSendUi.clearRefusal(this)
        // An empty state is refused as no_source before any memo question is asked.
        if (AcctRules.empty(state)) {
            refuse(state, AcctRules.Check(false, "no_source")); return
        }
        val memo = memoText()
        if (AcctRules.hasMemo(chain)) {
            // In XLM id mode, a non-empty memo must parse as an id. xlmMemo later relies on this
            // with its !!.
            if (chain == AcctChains.Chain.XLM && xlmMemoId && memo.isNotEmpty() &&
                AcctRules.xlmMemoId(memo) == null) {
                fail(getString(R.string.d21_xlm_id_bad)); return
            }
            // Too long: the status shows the reason and the field is animated; nothing is signed.
            if (!AcctRules.memoFits(chain, memo, xlmMemoId)) {
                fail(memoTooLong()); memoField?.let { Fx.reject(it) }; return
            }
            // Only a synced XLM state can mark the destination as needing a memo; other chains
            // pass false.
            val xlmRequired = state is AcctChains.XlmState && state.destMemoRequired
            // REQUIRED and ASK open the memo sheet and stop here. The sheet calls review again
            // once answered, so the rest of this method runs only on OK.
            when (AcctRules.memoStep(xlmRequired, memo, saidPersonal)) {
                AcctRules.MemoStep.REQUIRED -> { memoSheet(state, required = true); return }
                AcctRules.MemoStep.ASK -> { memoSheet(state, required = false); return }
                AcctRules.MemoStep.OK -> {}
            }
        }
        // The per-chain rule check. XTZ also receives the milliseconds elapsed since the sync,
        // which feed its expiry check.
        val check: AcctRules.Check = when (state) {
            is AcctChains.XlmState -> AcctRules.xlm(amount, state)
            is AcctChains.AtomState -> AcctRules.atom(amount, state)
            is AcctChains.TonState -> AcctRules.ton(amount, state)
            is AcctChains.NearState -> AcctRules.near(amount, state, payee.kind)
            is AcctChains.XtzState ->
                AcctRules.xtz(amount, state, System.currentTimeMillis() - syncedAt)
        }
        // Every failed check goes through refuse, which may offer the maximum instead.
        if (!check.ok) { refuse(state, check); return }
        val rows = reviewRows(state, check, memo)
        val notes = reviewNotes(state, check)
        val info = reviewInfo(state)
        // XLM, ATOM and XTZ have a fee value to warn about. TON and NEAR give null and skip
        // FeeWarn.
        val first = when (state) {
            is AcctChains.XlmState -> java.math.BigInteger.valueOf(state.feeBid)
            is AcctChains.AtomState -> state.fee
            is AcctChains.XtzState -> java.math.BigInteger.valueOf(AcctRules.xtzFees(state))
            else -> null
        }
        // FeeWarn may add its own notes, which come before the review notes. The hardware path
        // then builds and checks the unsigned transaction before showing the same confirm.
        val go: (List<ConfirmSend.Note>) -> Unit = { extra ->
            if (Session.isHardware()) hwReview(state, check, memo, rows, extra + notes, info)
            else ConfirmSend.show(this, rows, "Confirm and place call", extra + notes, info) {
                signAndSend(state, check, memo)
            }
        }
        // FeeWarn.gate decides whether and when go runs; without a fee value, go runs at once with
        // no extra notes.
        if (first != null) {
            FeeWarn.gate(this, first, amount, feeText(state), go)
            return
        }
        go(emptyList())
    }

    // -- hardware sign: the device signs, the app builds and broadcasts --

    /**
     * The same review as the seed path, with the hardware key as the signer: the app
     * builds the unsigned transaction, the device signs it, the app attaches the
     * returned signature and broadcasts. AcctHw.refusal is asked about the built
     * transaction before the confirm.
     */
    private fun hwReview(state: AcctChains.State, check: AcctRules.Check, memo: String, rows: ArrayList<Pair<String, String>>, notes: List<ConfirmSend.Note>, info: List<String>) {
        // Without a public key from the device nothing can be built, so the send stops with the
        // hardware-unavailable text.
        val pub = AcctHw.publicKey(chain, Session.index)
        if (pub == null) { fail(getString(R.string.d21_hw_no_b, chain.network)); return }
        // Only XLM and XTZ are built unsigned here; any other state, or an exception such as
        // amountLong's range error, yields null. The XLM deadline is state.now plus 3600 (60 ×
        // 60).
        val u = try {
            when (state) {
                is AcctChains.XlmState ->
                    AcctChains.unsignedXlm(pub, state, payee, amountLong(), check.create,
                        state.feeBid, xlmMemo(memo), state.now + 60 * 60)
                is AcctChains.XtzState -> AcctChains.unsignedXtz(pub, state, payee, amountLong())
                else -> null
            }
        } catch (e: Exception) { null }
        // A null build stops with err_sign before the device is involved.
        if (u == null) { fail(getString(R.string.err_sign)); return }
        // The device side may refuse the built transaction.
        AcctHw.refusal(this, u)?.let { (short, sub) ->
            fail("$short. Nothing was sent. $sub")
            // A device-side refusal is shown twice, in the status and as an error sheet, and
            // nothing is signed.
            Sheet.info(this, short, getString(R.string.d21_nothing_sent) + " $sub",
                "Got it", Banner.Kind.ERROR)
            return
        }
        // Confirming hands the already built transaction to the device. The review rows were
        // computed from the synced state, not from u.
        ConfirmSend.show(this, rows, "Confirm and place call", notes, info) { signHardware(u) }
    }

    private fun signHardware(u: AcctChains.Unsigned) {
        // Asynchronous: the device answers through the callback, which continues into
        // onHardwareSig.
        AcctHw.sign(this, u) { sig -> onHardwareSig(u, sig) }
    }

    /** A corrupt signature is reported, not a crash; otherwise broadcast as usual. */
    private fun onHardwareSig(u: AcctChains.Unsigned, sig: ByteArray) {
        // Attaching the signature can throw; that becomes d21_hw_bad_sig instead of reaching
        // broadcast.
        val signed = try { AcctChains.withSignature(u, sig) } catch (e: Exception) {
            fail(getString(R.string.d21_hw_bad_sig)); return
        }
        broadcast(signed)
    }

    // -- the memo ----------------------------------------------------------------

    /**
     * The memo line and, for XLM, the type toggle (text vs id) grouped directly
     * under the summary. The toggle only exists for XLM and its label names the
     * current type.
     */
    private fun installMemo() {
        // Chains without a memo get no field, and memoField stays null.
        if (!AcctRules.hasMemo(chain)) return
        val summary = findViewById<TextView>(R.id.summary)
        // The field is inserted right below the summary inside its card. A non-LinearLayout parent
        // means no memo UI at all.
        val card = summary.parent as? LinearLayout ?: return
        val anchor = card.indexOfChild(summary)
        val hint = getString(if (chain == AcctChains.Chain.TON) R.string.d21_comment_hint
                             else R.string.d21_memo_hint)
        val field = Kit.field(this, hint)
        field.contentDescription = hint
        // A memo passed by the caller is prefilled.
        intent.getStringExtra(EXTRA_MEMO)?.let { field.setText(it) }
        memoField = field
        card.addView(field, anchor + 1, Kit.matchWrap(16, this))
        if (chain == AcctChains.Chain.XLM) {
            // The XLM type starts as id only when the prefilled text already parses as an id.
            xlmMemoId = AcctRules.xlmMemoId(field.text.toString()) != null
            // Declared lateinit so the click lambda can relabel the button it belongs to.
            lateinit var toggle: Button
            toggle = Kit.textButton(this, xlmTypeLabel(), Tok.MUTED) {
                xlmMemoId = !xlmMemoId
                toggle.text = xlmTypeLabel()
            }
            // Placed at anchor + 2, directly under the memo field, with a negative 12 dp start
            // margin.
            card.addView(toggle, anchor + 2,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = -Tok.dp(this@AcctSendActivity, 12)
                })
        }
    }

    /**
     * The memo sheet, shown before signing. Required = the payee needs one.
     * Otherwise it is the exchange question, asked plainly, and the "no" answer is
     * remembered on this screen so it is asked once.
     */
    private fun memoSheet(state: AcctChains.State, required: Boolean) {
        // Required and asking sheets differ only in title, body, and the second button (cancel
        // versus "no memo needed").
        val s = Sheet(this, getString(if (required) R.string.d21_memo_req_t else R.string.d21_memo_ask_t, memoWord))
        s.note(
            if (required) getString(R.string.d21_memo_req_b, memoWord, chain.network)
            else getString(R.string.d21_memo_ask_b, memoWord, chain.ticker),
            Tok.Type.BODY, Tok.MUTED)
        val field = Kit.field(this, getString(R.string.d21_memo_field, memoWord))
        field.contentDescription = getString(R.string.d21_memo_field, memoWord)
        s.padded(field, 16)
        val err = s.error()
        // Typing clears the field's error.
        field.addTextChangedListener(ReceivePicker.watch { Kit.fieldError(field, err, null) })
        // A dismissal without an answer leaves a way back into the review.
        var answered = false
        // Each button sets answered before dismissing, so only a dismissal without a button adds
        // the resume button.
        s.onDismiss {
            if (!answered) {
                showResume(state)
            }
        }

        // An empty entry is rejected in place; the sheet stays open.
        s.foot(Kit.primary(this, getString(R.string.d21_memo_go, memoWord)) {
            val memo = field.text.toString().trim()
            if (memo.isEmpty()) {
                Kit.fieldError(field, err, getString(R.string.d21_memo_empty, memoWord))
                Fx.shake(field)
                return@primary
            }
            if (chain == AcctChains.Chain.XLM)
                // Id mode survives only if the entered memo parses as an id. For example, "abc"
                // typed while in id mode is sent as text.
                xlmMemoId = AcctRules.xlmMemoId(memo) != null && xlmMemoId
            // Length is checked with the type decided on the line above.
            if (!AcctRules.memoFits(chain, memo, xlmMemoId)) {
                Kit.fieldError(field, err, memoTooLong()); Fx.shake(field); return@primary
            }
            answered = true
            // Copied into the main field so that the next review reads it through memoText.
            memoField?.setText(memo)
            s.dismiss()
            review(state)
        }, 20)
        // Cancelling a required memo leaves only the resume button; nothing is signed.
        if (required) s.foot(Kit.textButton(this, getString(R.string.cancel), Tok.TEXT) {
            answered = true; s.dismiss(); showResume(state)
        }, 4, 48)
        else s.foot(Kit.textButton(this, getString(R.string.d21_memo_no), Tok.TEXT) {
            // saidPersonal is passed to memoStep on the next review, so this question is not asked
            // again on this screen.
            answered = true; saidPersonal = true; s.dismiss(); review(state)
        }, 4, 48)
        s.show()
    }

    /** A way back into the review for a send whose memo sheet was dismissed. */
    private fun showResume(state: AcctChains.State) {
        // Without the main memo field there is no card to place the button in, and nothing is
        // shown.
        val field = memoField ?: return
        val card = field.parent as? LinearLayout ?: return
        // Replaces any earlier resume button, so at most one is ever visible.
        resumeBtn?.let { card.removeView(it) }
        // Re-runs review against the state captured when the sheet was opened.
        resumeBtn = Kit.secondary(this, getString(R.string.d21_review_again)) { review(state) }
        card.addView(resumeBtn, card.indexOfChild(field) + 1, Kit.matchWrap(10, this))
    }

    /**
     * The first four rows are always present. A memo row is added only for a non-empty memo,
     * labelled by chain and XLM type, and each chain adds its own rows after that.
     */
    private fun reviewRows(state: AcctChains.State, check: AcctRules.Check, memo: String): ArrayList<Pair<String, String>> {
        val rows = arrayListOf(
            "SENDING" to fmt(amount),
            "TO" to payee.text,
            "NETWORK" to chain.network,
            "NETWORK FEE" to feeText(state))
        if (memo.isNotEmpty()) {
            val label = when {
                chain == AcctChains.Chain.TON -> "COMMENT"
                chain == AcctChains.Chain.XLM && xlmMemoId -> "MEMO ID"
                else -> "MEMO"
            }
            rows += label to memo
        }
        when (state) {
            is AcctChains.XlmState -> {
                rows += "AVAILABLE TO SEND" to fmt(AcctRules.xlmMax(state))
                rows += "Stays in reserve" to fmt(state.minBalance)
                // The new-account row appears only when the check says the payee account gets
                // created.
                if (check.create) rows += "NEW ACCOUNT" to getString(R.string.d21_xlm_create_row)
            }
            is AcctChains.AtomState -> rows += "AVAILABLE TO SEND" to
                fmt(AcctRules.atomMax(state))
            is AcctChains.TonState -> {
                rows += "AVAILABLE TO SEND" to fmt(AcctRules.tonMax(state))
                rows += "Kept for fees" to fmt(state.feeReserve)
            }
            is AcctChains.NearState -> {
                rows += "AVAILABLE TO SEND" to fmt(AcctRules.nearMax(state))
                rows += "Kept for storage and fees" to fmt(AcctRules.nearReserve(state))
            }
            is AcctChains.XtzState -> {
                rows += "AVAILABLE TO SEND" to fmt(AcctRules.xtzMax(state))
                // Storage burn is listed only when it is above zero.
                if (AcctRules.xtzBurn(state) > 0L) rows += "STORAGE BURN" to fmt(AcctRules.xtzBurn(state))
                // Minutes left are counted from syncedAt, so a review run long after the sync
                // shows less time.
                rows += "EXPIRES" to getString(R.string.d21_xtz_expires,
                    AcctRules.xtzMinutesLeft(System.currentTimeMillis() - syncedAt))
            }
        }
        return rows
    }

    /**
     * Adds a note only for conditions that are true at review time; a chain with none of them gets
     * an empty list.
     */
    private fun reviewNotes(state: AcctChains.State, check: AcctRules.Check): List<ConfirmSend.Note> {
        val notes = mutableListOf<ConfirmSend.Note>()
        when (state) {
            is AcctChains.TonState -> {
                // The TON notes cover a wallet not yet deployed, and a checked payee that is not
                // active.
                if (!state.deployed) notes += ConfirmSend.Note(getString(R.string.d21_ton_deploy))
                if (state.destChecked && !state.destActive)
                    notes += ConfirmSend.Note(getString(R.string.d21_ton_new_payee))
            }
            is AcctChains.XtzState -> {
                // A missing reveal fee is shown as zero.
                if (!state.revealed) notes += ConfirmSend.Note(getString(R.string.d21_xtz_reveal, fmt(state.revealFee ?: 0L)))
                if (AcctRules.xtzBurn(state) > 0L)
                    notes += ConfirmSend.Note(getString(R.string.d21_xtz_burn, fmt(AcctRules.xtzBurn(state))))
            }
            is AcctChains.NearState -> {
                // NEAR warns only when the check flagged an unchecked payee.
                if (check.warnUnchecked) notes += ConfirmSend.Note(getString(R.string.d21_near_unchecked))
            }
            is AcctChains.XlmState -> {
                // XLM notes that this send creates the payee account, matching the NEW ACCOUNT
                // row.
                if (check.create) notes += ConfirmSend.Note(getString(R.string.d21_xlm_create_note))
            }
            else -> {}
        }
        return notes
    }

    /**
     * The same single information line is used for every chain.
     */
    private fun reviewInfo(@Suppress("UNUSED_PARAMETER") state: AcctChains.State): List<String> =
        listOf(getString(R.string.d21_call_info))

    private fun signAndSend(state: AcctChains.State, check: AcctRules.Check, memo: String) {
        // A closed session has no seed, and the send stops with the locked message.
        val seed = Session.seed ?: run { fail(getString(R.string.d21_locked)); return }
        val index = Session.index
        val signed = try {
            // ATOM signs with atomSeq when a corrected sequence was chosen, otherwise with the
            // synced sequence. XLM and TON carry a state.now + 3600 deadline. Any exception from a
            // signer becomes err_sign.
            when (state) {
                is AcctChains.XlmState ->
                    AcctChains.signXlm(seed, index, state, payee, amountLong(), check.create,
                        state.feeBid, xlmMemo(memo), state.now + 60 * 60)
                is AcctChains.AtomState ->
                    AcctChains.signAtom(seed, index, state, payee, amount, memo, atomSeq ?: state.sequence)
                is AcctChains.TonState ->
                    AcctChains.signTon(seed, index, state, payee, amount,
                        AcctRules.tonBounce(state), false, memo, state.now + 60 * 60)
                is AcctChains.NearState ->
                    AcctChains.signNear(seed, index, state, payee, amount)
                is AcctChains.XtzState ->
                    AcctChains.signXtz(seed, index, state, payee, amountLong())
            }
        } catch (e: Exception) {
            fail(getString(R.string.err_sign)); return
        }
        // Seed and hardware signing meet here.
        broadcast(signed)
    }

    private fun xlmMemo(memo: String): AcctChains.XlmMemo = when {
        memo.isEmpty() -> AcctChains.XlmMemo.None
        // The !! holds because review refuses a non-empty id memo that does not parse, and
        // memoSheet drops id mode for such memos.
        xlmMemoId -> AcctChains.XlmMemo.Id(AcctRules.xlmMemoId(memo)!!)
        else -> AcctChains.XlmMemo.Text(memo)
    }
    /**
     * The toggle label names the current type, and the toggle's click handler refreshes it.
     */
    private fun xlmTypeLabel(): String =
        getString(if (xlmMemoId) R.string.d21_xlm_type_id else R.string.d21_xlm_type_text)

    /**
     * The action offered by the send wait: sync again when stale, otherwise an ATOM
     * re-sign at a stored corrected sequence for the last signed send.
     */
    private fun staleAction(stale: Boolean): Pair<String, () -> Unit>? {
        // A stale wait always offers a new call sync ahead of any re-sign.
        if (stale) {
            return getString(R.string.d21_sync_again) to { syncByCall() }
        }
        if (chain == AcctChains.Chain.ATOM) {
            val a = lastState as? AcctChains.AtomState
            val fixed = Prefs.raw(this).getString("acct_atom_seq_fix_tx", null)
            val rec = Prefs.raw(this).getLong("acct_atom_seq_fix", -1L)
            // The stored fix applies only if its txid matches the last signed send, ignoring case,
            // and its sequence is zero or more.
            if (a != null && fixed != null && fixed.equals(lastSigned?.txidHex, true) && rec >= 0) {
                return getString(R.string.d21_atom_resign) to {
                    // Sets the corrected sequence and re-runs review on the last state.
                    // signAndSend then uses it, and the next onSynced clears it.
                    atomSeq = java.math.BigInteger.valueOf(rec)
                    review(a)
                }
            }
        }
        return null
    }

    // -- call sync ---------------------------------------------------------------

    private fun syncByCall() {
        // Does nothing on devices where CallSync is unsupported.
        if (!CallSync.supported(this)) return
        // Role gate before the permission.
        if (CallSync.ensureRoleThenContinue(this, { requestSyncCall() })) return
        // Runs directly only when the role check returned false; otherwise the role flow continues
        // through onActivityResult code 15.
        requestSyncCall()
    }

    private fun requestSyncCall() {
        // Request code 2 marks the sync-call permission and keeps it apart from REQ_CALL, which
        // places the send.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionGate.request(this, Manifest.permission.CALL_PHONE, 2); return
        }
        CallSync.placeRequestCall(this, chain.code, ownAddr, chain.ticker, chain.network, to = payee.text)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Code 2 resumes the sync call; REQ_CALL resumes placing the send.
        when (requestCode) {
            2 -> {
                if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    CallSync.placeRequestCall(this, chain.code, ownAddr, chain.ticker, chain.network, to = payee.text)
            }
            // On denial, pendingTel is cleared so a later place or resume does nothing, and the
            // status says nothing was sent.
            REQ_CALL -> {
                if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) place()
                else {
                    PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
                    pendingTel = null
                    findViewById<TextView>(R.id.status).text =
                        "This send needs calling permission to broadcast. Allow it, then place the send again. Nothing has been sent."
                }
            }
        }
    }

    // -- sync results --

    /** Reads a synced state, checks it belongs to this wallet, and reviews the send against it. */
    private fun onSynced(raw: String) {
        // Parse failures and states for another chain give the same not-a-code message.
        val st = try { AcctChains.parseHls2(raw) } catch (e: Exception) { null }
        if (st == null || st.chain != chain) { fail(getString(R.string.d21_not_code, chain.network)); return }
        // Rejects a state synced for a different address.
        if (!isOwn(st.address)) {
            fail(getString(R.string.d21_other_wallet)); return
        }
        // Only an accepted sync is recorded in ChainSyncBook.
        ChainSyncBook.noteSync(this, chain.code, raw, st.address, 0L)
        lastState = st
        // Restarts the XTZ expiry clock and drops any ATOM sequence override from an older state.
        syncedAt = System.currentTimeMillis()
        atomSeq = null
        // A resume button from an earlier state would re-review stale data, so it is removed.
        resumeBtn?.let { (it.parent as? LinearLayout)?.removeView(it) }
        resumeBtn = null   // any old resume is stale
        review(st)
    }

    private fun pickUpCallSync() {
        // Read and cleared before processing, so each stored result is used once even if it turns
        // out to be rejected.
        val cached = Prefs.fullFlashResult(this, chain.code) ?: return
        Prefs.clearFullFlashResult(this, chain.code)
        // Parsing here only chooses the snack; a parse failure counts as not empty, and onSynced
        // reports the error.
        val empty = try { AcctChains.parseHls2(cached)?.let { AcctRules.empty(it) } == true }
                   catch (e: Exception) { false }
        Snack.show(this, if (empty) getString(R.string.b22_sync_empty_t) + "."
            else "Synced. Check your send, then place the call.",
            if (empty) Snack.Kind.NEUTRAL else Snack.Kind.SUCCESS)
        onSynced(cached)
    }

    /**
     * Returns false while no own address is known.
     */
    private fun isOwn(addr: String): Boolean {
        val own = ownAddr
        if (own.isEmpty()) return false
        // Non-TON chains compare the address text exactly.
        if (chain != AcctChains.Chain.TON) return addr == own
        // TON addresses have several text forms; compare the parsed bytes.
        val mine = try { AcctChains.parsePayee(AcctChains.Chain.TON, addr)?.syncBytes } catch (e: Exception) { null }
        val theirs = try { AcctChains.parsePayee(AcctChains.Chain.TON, own)?.syncBytes } catch (e: Exception) { null }
        return mine != null && theirs != null && mine.contentEquals(theirs)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bounced start returns before anything is set, leaving chain uninitialized.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps this window out of screenshots and untrusted displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_chain_send)
        TopBar.install(this)
        Edge.fit(this)
        // A missing chain extra becomes an empty code, so chain can come back null.
        val chain = AcctChains.Chain.ofCode(intent.getStringExtra(EXTRA_CHAIN) ?: "")
        val payee = if (chain != null) {
            try { AcctChains.parsePayee(chain, intent.getStringExtra(EXTRA_TO)?.trim().orEmpty()) }
            catch (e: Exception) { null }
        } else null
        // An amount that does not parse becomes zero and is rejected with the others below.
        val amount = try { java.math.BigInteger(intent.getStringExtra(EXTRA_AMOUNT) ?: "0") }
            catch (e: Exception) { java.math.BigInteger.ZERO }
        // Stops here when the chain, payee or positive amount is missing, or the session is not
        // open; both buttons and a dismissal close the screen.
        if (chain == null || payee == null || amount.signum() <= 0 || !Session.isOpen()) {
            Sheet.info(this, "This send can't continue", "Nothing was sent. Something in this send was missing or not valid. Go back and start the send again.", "Go back", Banner.Kind.ERROR) { finish() }.onDismiss { finish() }
            return
        }
        this.chain = chain
        this.payee = payee
        this.amount = amount
        Kit.coinTitle(this, chain.ticker)
        // A hardware session on a chain the device cannot sign for is stopped before any UI is
        // built.
        if (Session.isHardware() && !AcctHw.canSign(this.chain)) {
            Sheet.info(this, getString(R.string.d21_hw_no_t),
                getString(R.string.d21_hw_no_b, this.chain.network),
                "Go back", Banner.Kind.ERROR) { finish() }.onDismiss { finish() }
            return
        }
        // SendWait writes into the status and line views, and asks staleAction which follow-up to
        // offer.
        findViewById<TextView>(R.id.status).let {
            sendWait = SendWait(this, it, findViewById(R.id.line), staleAction = { stale -> staleAction(stale) })
        }
        findViewById<TextView>(R.id.title).text = "Send $name"
        findViewById<TextView>(R.id.addrlabel).text = "Your " + this.chain.network + " address"
        // The memo field is added only after the layout with the summary exists.
        installMemo()

        try {
            // A 464 × 464 QR code of the sync URL, copied pixel by pixel into an RGB_565 bitmap.
            // Any encoding failure leaves the image empty.
            val bmp = QRCodeWriter().encode(syncUrl, BarcodeFormat.QR_CODE, 464, 464)
            val b = Bitmap.createBitmap(464, 464, Bitmap.Config.RGB_565)
            for (x in 0 until 464) for (y in 0 until 464)
                b.setPixel(x, y, if (bmp[x, y]) Color.parseColor("#050505") else Color.WHITE)
            findViewById<ImageView>(R.id.urlqr).apply {
                setBackgroundColor(Color.WHITE)
                setPadding(18, 18, 18, 18)
                setImageBitmap(b)
            }
        } catch (e: Exception) {}
        findViewById<TextView>(R.id.addr).apply {
            // Tapping copies the address and confirms with a snack.
            text = ownAddr
            setOnClickListener { Fx.tick(it); Clip.copy(this@AcctSendActivity, "address", ownAddr); Snack.show(this@AcctSendActivity, "Address copied.", Snack.Kind.SUCCESS) }
        }
        // The scanner result returns through onActivityResult with REQ_SCAN.
        findViewById<Button>(R.id.scanBtn).setOnClickListener {
            Fx.tick(it)
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(this, QrScanActivity::class.java)
                .putExtra("kind", "code"), REQ_SCAN)
        }
        // The call-sync button is shown and the "or" text is hidden.
        findViewById<TextView>(R.id.callSyncOr).visibility = View.GONE
        findViewById<Button>(R.id.callSyncBtn).visibility = View.VISIBLE
        findViewById<Button>(R.id.callSyncBtn).setOnClickListener { Fx.tick(it); syncByCall() }
        // The done text is overridden only for an empty wallet synced at or after this sync
        // started, with chain-specific body text. Null keeps the default text.
        CallSync.installProgress(this, this.chain.code) { syncByCall() }
            ?.doneCopy = { s ->
                // A sync that found an empty wallet gets its own done text.
                val last = lastState
                if (last != null && AcctRules.empty(last) && syncedAt >= s.startedAt)
                    getString(R.string.b22_sync_empty_t) to getString(when (this.chain) {
                        AcctChains.Chain.XLM -> R.string.b22_sync_empty_xlm
                        AcctChains.Chain.TON -> R.string.b22_sync_empty_ton
                        else -> R.string.b22_sync_empty_b
                    })
                else null
            }
        // Draws the summary with the amount as given, before any sync.
        ChainSendUi.finish(this, name, this.chain.ticker, AcctRules.fmt(this.amount, this.chain.decimals),
            this.payee.text, ownAddr, null)
        ContextHelp.attach(this, R.string.ch_chain_t, R.string.ch_chain_b, "sync")
        Fx.stagger(findViewById<View>(R.id.summary), findViewById<View>(R.id.syncNote) ?: findViewById<View>(R.id.urlqr))
    }

    public override fun onResume() {
        super.onResume()
        if (::chain.isInitialized) {
            live.start()
            // On the first resume after dialing, the status changes and pendingTel is cleared, so
            // this branch runs once. Otherwise it looks for a stored sync result.
            if (placed && pendingTel != null) {
                findViewById<TextView>(R.id.status).text = "Keyed to the line. Reference $reference."
                pendingTel = null
            } else pickUpCallSync()
            // SendWait gets the resume only once the screen was fully set up.
            sendWait?.onResume()
        }
    }

    /**
     * Stops listening for stored results while paused; onResume restarts it.
     */
    public override fun onPause() {
        super.onPause()
        live.stop()
        sendWait?.onPause()
    }

    override fun onBackPressed() {
        // SendWait can block leaving while a send is in progress.
        if (sendWait?.interceptLeave() == true) return
        super.onBackPressed()
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 15 is the call-sync role consent; a refusal ends the flow here.
        if (requestCode == 15) {
            // Role consent round-trip: only an accept continues to the sync call.
            if (!CallSync.afterRole(this)) return
            requestSyncCall(); return
        }
        // Only a successful scan with data is read, and its "qr" text goes through the same path
        // as a call sync.
        if (requestCode != REQ_SCAN || resultCode != RESULT_OK || data == null) return
        data.getStringExtra("qr")?.let { onSynced(it) }
    }

    /**
     * The intent extras this screen reads, and two of its request codes. Codes 2 and 15 are
     * written inline above.
     */
    companion object {
        const val EXTRA_CHAIN = "chain"
        const val EXTRA_TO = "to"
        const val EXTRA_AMOUNT = "amount"
        const val EXTRA_MEMO = "memo"
        private const val REQ_CALL = 1
        private const val REQ_SCAN = 9
    }
}
