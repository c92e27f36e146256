package network.minutes.hardline.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.math.BigDecimal
import network.minutes.hardline.R
import network.minutes.hardline.batch.BatchNetworks
import network.minutes.hardline.hlp.ReviewCheck
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Tok

// This file is one section of the send screen's activity. It holds the
// state fields, the stage enum, and the code that restores saved state and
// builds the review checks shown before a payment goes out.
// Members used here and declared elsewhere in the class:
//   private fun callState(title: String, status: Kit.Status, settled: Boolean, action: String)
//   private fun gasLimit(): Long
//   private fun goAmount()
//   private fun held(symbol: String, network: String): Holdings.H?
//   private fun lastRead(symbol: String, network: String): Pair<BigDecimal, Long>?
//   private fun openBalanceFor(symbol: String, network: String)
//   private fun paint()
//   private fun persistInFlight(phase: String)
//   private fun showStage(stage: Stage, flag: Boolean)
//   fun track(i: Int, z: Boolean = false)
//   fun validatePayee(z: Boolean = false)
class SendActivity : Activity() {
    private lateinit var asset: SendItem

    enum class Stage { RECIPIENT, AMOUNT, CALL }

    private var reference = 0
    private var callSettled = false
    private var retryOnPrimary = false
    private var lastTo = ""
    private var lastAmt = ""
    private var lineUsed = ""
    private var placedAt = 0L
    private val triedGateways = ArrayList<String>()
    private var callPhase: String? = null // null -> placing -> waiting -> noecho / settled
    private var pendingTel: Uri? = null // survives an activity recreate
    private var builtFrame: String? = null // the signed frame, so a resumed call can re-place the SAME bytes
    private var builtTxid: String? = null // the signed transaction's id

    // The age words for a displayed amount: estimates say they are
    // estimates (with their read age unless the row is legacy), reads
    // carry their age.
    private fun readWords(h: Holdings.H?, l: Long): String = when {
        // A legacy estimate is shown with no age at all.
        h?.via == "estimate" -> if (h.legacy) "estimated" else "estimated, read ${Holdings.ago(h.at)}"
        else -> "read ${Holdings.ago(l)}"
    }

    // Puts the screen back from a saved bundle; false when nothing was saved.
    private fun restoreState(bundle: Bundle): Boolean {
        // A missing "hl.sym" is the sign that nothing was saved, so the rest of the bundle is not
        // read.
        val sym = bundle.getString("hl.sym") ?: return false
        val net = bundle.getString("hl.net")
        // When no listed item matches the saved symbol and network, asset keeps its current value
        // and the screen is not repainted.
        SendItem.list(this).firstOrNull { it.symbol == sym && it.network == net }?.let {
            asset = it
            paint()
        }
        findViewById<EditText>(R.id.payee).setText(bundle.getString("hl.payee", ""))
        findViewById<EditText>(R.id.amount).setText(bundle.getString("hl.amount", ""))
        // Runs only after both fields are filled, so the payee is checked against the restored
        // text.
        validatePayee()
        reference = bundle.getInt("hl.ref", 0)
        lastTo = bundle.getString("hl.to", "")
        lastAmt = bundle.getString("hl.amt", "")
        lineUsed = bundle.getString("hl.line", "")
        placedAt = bundle.getLong("hl.placedAt", 0L)
        builtFrame = bundle.getString("hl.frame")
        builtTxid = bundle.getString("hl.txid")
        triedGateways.clear()
        bundle.getStringArrayList("hl.tried")?.let { triedGateways.addAll(it) }
        bundle.getString("hl.tel")?.let { pendingTel = Uri.parse(it) }
        // An absent phase restores as an empty string rather than null, so it matches none of the
        // named phases and falls to the last CALL branch.
        callPhase = bundle.getString("hl.phase", "")
        val stage = try {
            // An unrecognised stage name makes valueOf throw, and the screen then starts again at
            // RECIPIENT.
            Stage.valueOf(bundle.getString("hl.stage", "RECIPIENT"))
        } catch (e: Exception) {
            Stage.RECIPIENT
        }
        when {
            stage == Stage.AMOUNT -> goAmount()
            // A call still being placed (placedAt set) gets no stage shown here; "placing" with
            // placedAt 0 falls through to the generic CALL branch.
            stage == Stage.CALL && callPhase == "placing" && placedAt > 0L -> {} // a call being placed is left as it is
            stage == Stage.CALL && (callPhase == "waiting" || callPhase == "noecho") -> showStage(Stage.CALL, false)
            stage == Stage.CALL -> {
                showStage(Stage.CALL, false)
                // The settled and retry flags are restored only in this branch, not for waiting or
                // noecho calls.
                callSettled = bundle.getBoolean("hl.settled", false)
                retryOnPrimary = bundle.getBoolean("hl.retry", false)
                findViewById<TextView>(R.id.callRef).text =
                    "$lastAmt ${asset.symbol} to ${Kit.short(lastTo, 8, 6)} \u00b7 Reference $reference"
            }
        }
        return true
    }

    // The decision review: checks computed from synced state plus the
    // measured fee, and a note only when a check warrants one.
    private fun reviewChecks(amt: BigDecimal):
        Pair<java.util.ArrayList<Pair<String, String>>, java.util.ArrayList<ConfirmSend.Note>> {
        // The live session address wins; the stored one is the fallback, and an empty string is
        // used when neither exists.
        val address = Session.address ?: Prefs.address(this).orEmpty()
        val token = asset.kind == SendKind.ERC20
        // The fee is paid in the NETWORK's native asset - for a token on
        // an L2 that is ETH, not the asset being sent.
        val feeSym = BatchNetworks.nativeOf(this, asset.chainId)?.symbol ?: "ETH"
        // Null when no max fee is stored or it is not a whole number.
        val cap = Prefs.evmMaxFee(this, asset.chainId, address)?.toBigIntegerOrNull()
        val sent = lastRead(asset.symbol, asset.network)
        // Only a token send reads the fee asset separately; for a native send the sent balance
        // also pays the fee.
        val eth = if (token) lastRead(feeSym, asset.network) else null
        val check = ReviewCheck.check(ReviewCheck.Input(
            amt, token, asset.decimals,
            cap, gasLimit(),
            sent?.first, eth?.first))
        val rows = java.util.ArrayList<Pair<String, String>>()
        fun row(label: String, detail: String) = rows.add(label to detail)
        row("Network fee", check.fee?.let { "Up to ${ReviewCheck.fmtUp(it)} $feeSym" } ?: "Shown after a sync")
        when {
            // Native send: amount and fee are in the same asset, so one total covers both.
            !token && check.total != null ->
                row("Total", "Up to ${ReviewCheck.fmtUp(check.total)} ${asset.symbol}")
            token && check.fee != null -> // the sender spends amount + fee - nothing else leaves
                row("Total", "${amt.toPlainString()} ${asset.symbol} plus up to ${ReviewCheck.fmtUp(check.fee)} $feeSym")
        }
        // An estimate is never shown as a read.
        val h = held(asset.symbol, asset.network); val est = h?.via == "estimate"
        row("Balance", when (check.balance) {
            // The !! reads assume ReviewCheck reports ENOUGH or SHORT only when a sent balance was
            // passed in.
            ReviewCheck.State.ENOUGH -> if (est)
                "Enough (about ${ReviewCheck.fmt(sent!!.first)} ${asset.symbol}, ${readWords(h, sent.second)})"
            else "Enough (last read ${ReviewCheck.fmt(sent!!.first)} ${asset.symbol}, ${Holdings.ago(sent.second)})"
            ReviewCheck.State.SHORT -> "Short by ${ReviewCheck.fmtUp(check.shortBy!!)} ${asset.symbol} (${if (est) readWords(h, sent!!.second) else "last read ${Holdings.ago(sent!!.second)}"})"
            else -> "Not read yet"
        })
        if (token) row("$feeSym for the fee", when (check.gas) {
            ReviewCheck.State.ENOUGH -> "Enough (last read ${ReviewCheck.fmt(eth!!.first)} $feeSym)"
            ReviewCheck.State.SHORT -> "Too low (last read ${ReviewCheck.fmt(eth!!.first)} $feeSym)"
            else -> "Not read yet"
        })
        // Each note comes from a check that needs it; a read costs 10
        // cents, stated on the action's label.
        val notes = java.util.ArrayList<ConfirmSend.Note>()
        if (check.balance == ReviewCheck.State.SHORT) {
            val text = if (check.feeOnlyShort)
                "With the network fee, this is more than your last read balance (${ReviewCheck.fmt(sent!!.first)} ${asset.symbol}). Lower the amount a little, or read your balance first."
            else "That is more than your last read balance (${ReviewCheck.fmt(sent!!.first)} ${asset.symbol}). Read your balance first, or lower the amount. If the network refuses it, nothing leaves your wallet, but the call still uses 10 cents of credit."
            notes.add(ConfirmSend.Note(text, Tok.WARN,
                "Read my ${asset.symbol} balance (10 cents)") { openBalanceFor(asset.symbol, asset.network) })
        } else if (check.balance == ReviewCheck.State.ENOUGH && Holdings.offerRead(h, true)) {
            // Estimates cover this send, but never as if they were a
            // read: the note offers a real read.
            val est = "${ReviewCheck.fmt(sent!!.first)} ${asset.symbol}"
            notes.add(ConfirmSend.Note(getString(R.string.b22_review_est, est,
                if (h!!.legacy) getString(R.string.b22_older_read) else getString(R.string.b22_read_age, Holdings.ago(h.at))),
                Tok.MUTED,
                getString(R.string.b22_read_btn)) { openBalanceFor(asset.symbol, asset.network) })
        }
        // The fee-asset note appears both when its balance is short and when it has not been read.
        if (token && check.gas != ReviewCheck.State.ENOUGH) notes.add(
            ConfirmSend.Note(
                "Sending ${asset.symbol} on ${asset.network} needs a little $feeSym on ${asset.network} to pay the network fee. " +
                    feeSym + " on " + asset.network + ": " + (if (check.gas == ReviewCheck.State.SHORT)
                        "too low for the fee (last read " + ReviewCheck.fmt(eth!!.first) + ")." else
                            "not read yet."),
                Tok.WARN, "Read it (10 cents)") { openBalanceFor(feeSym, asset.network) })
        return rows to notes
    }

    // The saved memo for an address, or null when there is none or it
    // cannot be read.
    private fun savedMemo(address: String, network: String): String? =
        try {
            AddressBook.memoFor(this, address, network)
        } catch (e: Exception) { null }

    // Shows or hides the option to place the same call again.
    private fun showCallAgain(show: Boolean) {
        // The retry button and its explanation are always shown or hidden together.
        findViewById<View>(R.id.retryOther).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.retryPanel).apply {
            text = SendWait.sameBytesNote("payment")
            visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    // Shown when the call got no echo: offers a balance read and, when a
    // frame was built, placing the same call again.
    private fun showNoEcho() {
        // A settled call is never moved back to noecho.
        if (callPhase == "settled") return // already settled
        callPhase = "noecho"
        // The phase is saved before the screen changes, so a recreated activity comes back in
        // noecho.
        persistInFlight("noecho")
        findViewById<TextView>(R.id.status).setText(R.string.c14_send_no_echo)
        callState(getString(R.string.send_no_echo_title),
            Kit.Status.CHECK, true, getString(R.string.send_read_balance))
        track(2)
        findViewById<LineView>(R.id.line).runProgress(1L)
        // The same signed bytes may be placed again.
        showCallAgain(builtFrame != null)
        // A reference of 0 means no history entry exists to update.
        if (reference > 0) History.setSendStatus(this, reference, "no-echo")
    }
}
