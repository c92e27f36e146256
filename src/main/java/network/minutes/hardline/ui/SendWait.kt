package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.regex.Pattern
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Base58
import network.minutes.hardline.hlp.CallPolicy
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.store.EchoStreak
import network.minutes.hardline.store.EvmSendBook
import network.minutes.hardline.store.History
import network.minutes.hardline.store.InFlight
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.CallOverlay
import network.minutes.hardline.ui.kit.EchoWait
import network.minutes.hardline.ui.kit.ExplorerQr
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.More
import network.minutes.hardline.ui.kit.ProgressLine
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.SimChoice
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * SendWait — owns the screen from the call ring to an honest outcome.
 *
 * It holds the signed transaction: the state is saved to [InFlight] so that a destroyed screen
 * can restore the same signed bytes and call again.
 *
 * It never claims SENT from the call ending. It waits for the echo the line sends back and says
 * what that means; when no echo comes it says "check before you resend".
 *
 * Call [placed] after the dial, [onPause]/[onResume] from the lifecycle, [interceptLeave] from
 * back/finish.
 */
class SendWait(
    private val a: Activity,
    private val status: TextView,
    private val line: LineView?,
    private val what: String = "payment",
    private val includedText: (net: String, short: String) -> CharSequence = { net, short ->
        "Sent. The line broadcast the exact transaction you signed to $net ($short). It can take a few minutes to show at the other end."
    },
    private val onIncluded: () -> Unit = {},
    // Offered when a Solana send failed because its nonce was already used.
    private val onFreshNonce: (() -> Unit)? = null,
    // Offered from the More drawer while a signed send is still held.
    private val onCancelSend: (() -> Unit)? = null,
    // Checked on every render, so it must be cheap.
    private val canCancel: () -> Boolean = { true },
    // Replaces the default detail text for a used-up Solana nonce; null keeps the default.
    private val solStaleText: () -> String? = { null },
    // Label and action of the Done button; without an action, Done finishes the activity.
    private val doneLabel: String = "Done",
    private val onDone: (() -> Unit)? = null,
    // On false the included state does NOT show the Done button.
    private val showDone: () -> Boolean = { true },
    // Centers the explorer QR shown under the "included" status.
    private val explorerCentered: Boolean = false,
    // Page-specific (title, detail) for the no-credit card. Null = default copy and the Add credit button.
    private val noCredit: Pair<String, String>? = null,
    // For a stale send: what the button says and what it does; null hides the button.
    private val staleAction: ((Boolean) -> Pair<String, () -> Unit>?)? = null,
    // Copy for the maintenance card; null uses the default copy.
    private val maintenance: Maintenance? = null
) {
    enum class Phase { IDLE, CALLING, WAITING, RESENDING, REDIAL, OPEN, NOT_SENT, NO_CREDIT, NO_LINK, MAINTENANCE, NO_RESULT, CHECK, STALE, SENT }

    data class Maintenance(
        val title: String,
        val safe: String,
        val reason: String,
        val detail: String
    )

    // Set when the panel hid the status line, so it can be shown again.
    private var hidStatus = false

    // Held so a hand-off can be re-armed when the user calls again.
    private var rearm: (Uri) -> Unit = {}

    private var tel: Uri? = null
    private var raw: Uri? = null
    private var txid: String? = null
    private var reference = 0
    private var armed = false      // an echo is actually owed (txid known)
    private var inclusionEcho = true
    private var phase = Phase.IDLE
    private var detail = ""
    private var calls = 0
    private var solStale = false
    private var acctStale = false
    private var landed = false
    private var pausedSincePlaced = false
    private var usOpen = false
    private var placedAt = 0L
    private var backAt = 0L
    private var resendAt = 0L
    private val callAgain: Button
    private val topUp: Button
    private val linkAll: Button
    private val freshNonce: Button
    private val overlay: CallOverlay
    private var simAdded = false
    // Holds the explorer QR shown once the transaction is included.
    private val explorer: LinearLayout
    private val startOver: Button
    private val callAgainQuiet: Button
    private val battery: Button
    private val cancelSend: Button
    // Holds the report link offered under "No result heard yet".
    private val reportHost: LinearLayout
    private val done: Button

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        // The tick re-checks timeouts and redraws once a second while the screen is live.
        override fun run() { checkTimeout(); render(); if (live) handler.postDelayed(this, 1_000) }
    }
    private var live = false

    // Results and redial markers are written to Prefs from elsewhere; re-check when they change.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key.startsWith("confirm_result_") ||
                key == "redial_placed_at" || key == "redial_skipped_at") handler.post { checkTimeout(); checkOutcome(); render() }
    }

    // ── the UI ── built once, mutated by render(). The panel replaces the status line while it shows.
    private val panel: LinearLayout
    private val card: Banner.Card // the failure card
    private val title: TextView   // waiting / in-flight lines
    private val bar: ProgressLine
    private val meta: TextView
    private val more: More

    init {
        panel = Kit.col(a).apply { visibility = View.GONE }
        card = Banner.Card(a)
        title = Kit.text(a, "", Tok.Type.BODY_L, Tok.TEXT, true)
        bar = ProgressLine(a)
        meta = Kit.text(a, "", Tok.Type.BODY_S, Tok.MUTED, true)
        callAgain = Kit.primary(a, "Call again") { callAgain() }
        topUp = Kit.primary(a, "Add credit") { EchoWait.openTopUp(a) }
        linkAll = Kit.primary(a, a.getString(R.string.b22_link_all)) {
            a.startActivity(Intent(a, CreditLinkActivity::class.java)) }
        more = More(a)
        overlay = CallOverlay(a)
        explorer = Kit.col(a).apply { visibility = View.GONE }
        callAgainQuiet = Kit.textButton(a, "Call again", Tok.TEXT) { callAgain() }
        battery = Kit.textButton(a, "Battery settings", Tok.TEXT) { BatteryGuide.show(a) }
        freshNonce = Kit.primary(a, "Get a fresh nonce (10 cents)") { onFreshNonce?.invoke() }
        cancelSend = Kit.textButton(a, "Cancel this send (10 cents)", Tok.TEXT) { onCancelSend?.invoke() }
        reportHost = Kit.col(a)
        startOver = Kit.textButton(a, "Start over", Tok.MUTED) {
            confirmDiscard(a, what, onYes = {
                discard(); a.finish() })
        }
        done = Kit.primary(a, doneLabel) {
            if (onDone != null) onDone() else a.finish() }.apply {
            visibility = View.GONE }
        inclusionEcho = true

        run {
            title.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            bar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            callAgain.minimumHeight = Tok.dp(a, 56)
            title.maxLines = 2
            meta.minLines = 2
            meta.maxLines = 3
        }

        panel.addView(card, Kit.matchWrap())
        panel.addView(title, Kit.matchWrap())
        panel.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, Tok.dp(a, 2)).apply { topMargin = Tok.dp(a, 12) })
        panel.addView(meta, Kit.matchWrap(8, a))
        fun topSp(dp: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Tok.dp(a, dp) }
        panel.addView(callAgain, topSp(16))
        panel.addView(topUp, topSp(16))
        panel.addView(linkAll, topSp(16))
        panel.addView(freshNonce, topSp(16))
        panel.addView(reportHost, Kit.matchWrap(4, a))
        panel.addView(more, Kit.matchWrap(8, a))

        // The quiet escapes live inside the More drawer.
        fun bodyRow(v: View) = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            topMargin = Tok.dp(a, 4); marginStart = -Tok.dp(a, 12) }
        more.body.addView(callAgainQuiet, bodyRow(callAgainQuiet))
        more.body.addView(cancelSend, bodyRow(cancelSend))
        more.body.addView(startOver, bodyRow(startOver))
        // Only on phones whose brand has a battery guide.
        if (BatteryGuide.brand() != null) more.body.addView(battery, bodyRow(battery))

        // Insert the panel, the explorer and Done right below the status line.
        run {
            (status.parent as? LinearLayout)?.let { parent ->
                val at = parent.indexOfChild(status) + 1
                // Each insert is indexed from the view added just before it, giving the order
                // status, panel, explorer, Done. If the status line has no LinearLayout parent,
                // none of them is shown.
                parent.addView(panel, at, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    .apply { topMargin = Tok.dp(a, 18) })
                val explorerAt = parent.indexOfChild(panel) + 1
                parent.addView(explorer, explorerAt, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    .apply { topMargin = Tok.dp(a, 24) })
                val doneAt = parent.indexOfChild(explorer) + 1
                parent.addView(done, doneAt, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    .apply { topMargin = Tok.dp(a, 24) })
            }
        }

        // Restore runs last, because render() needs every view built and inserted.
        restore()
    }

    private fun callAgain() {
        tel ?: return
        network.minutes.hardline.ui.kit.CallGate.check(a) { callAgainNow() }
    }

    private fun callAgainNow() {
        // tel is read again because it may have been cleared while CallGate was checking.
        val t = tel ?: return
        // Honest notice if a call can't actually be placed (no CALL_PHONE) — never silent.
        if (a.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            network.minutes.hardline.ui.kit.Snack.show(a, "Nothing was sent. Voxline needs permission to make calls. Allow it in Settings, then call again.",
                network.minutes.hardline.ui.kit.Snack.Kind.ERROR)
            return
        }
        // Clear any old result before dialing, so it cannot settle the new call.
        Prefs.clearConfirmResult(a)
        // A fresh call is about to go out, so clear any held redial state.
        Prefs.raw(a).edit().remove("redial_held").apply()
        // A hand-off is re-armed only when an echo is owed.
        if (armed) rearm(t)
        network.minutes.hardline.ui.kit.CallGate.dial(a, t)
        overlay.show(network.minutes.hardline.ui.kit.CallOverlay.estimateSecs(network.minutes.hardline.ui.kit.CallOverlay.digitsOf(t)))
        if (reference > 0) History.setSendStatus(a, reference, "resending")
        status.text = "Calling again with the same signed $what. Reference $reference."
        // Resetting placedAt also makes skip markers older than this call be ignored.
        placedAt = System.currentTimeMillis() // this call's clock zeroes now
        backAt = 0L
        pausedSincePlaced = false
        resendAt = 0L
        calls++
        phase = Phase.CALLING
        persist()
        render()
    }

    // The line's result arrived in Prefs: act on it once, then clear the slot.
    private fun checkOutcome() {
        if (!armed) return
        // Terminal phases ignore any later result. An unarmed send owes no echo, so it never reads
        // one.
        if (phase == Phase.IDLE || phase == Phase.SENT || phase == Phase.STALE) return
        val state = Prefs.confirmResultState(a) ?: return
        // The result is keyed to the txid it echoed; case does not matter.
        val echoed = Prefs.confirmResultTxid(a)
        val id = txid ?: return
        // An empty echoed txid is accepted as this send's result. A non-empty one must match txid,
        // which placed() stores in lowercase.
        if (echoed.isNotEmpty() && !echoed.equals(id, ignoreCase = true)) return

        // Resend requests skip EvmSendBook.settle and are handled as received. Every other state
        // may be remapped by settle before the switch.
        val settled = if (state != "resending" && state != "resending-raw") EvmSendBook.settle(a, id, state) else state
        val net = Prefs.confirmResultNet(a).ifEmpty { "the network" }
        // Solana echoes the signature as hex; show it in base58.
        var sig = if (Prefs.confirmResultNet(a) == "Solana" &&
            Pattern.compile("^[0-9a-fA-F]{128}$").matcher(echoed).matches()) {
            try { Base58.encode(Hlp.hex(echoed)) } catch (_: Exception) { echoed }
        } else echoed
        // Anything over 14 characters becomes the first 8, an ellipsis and the last 6. For
        // example, a 64-character id shows as 15 characters.
        if (sig.length > 14) sig = sig.take(8) + "\u2026" + sig.takeLast(6)

        when (settled) {
            "no-credit" -> {
                if (Prefs.noCreditUnlinked(a) && noCredit == null) {
                    phase = Phase.NO_LINK
                    detail = a.getString(R.string.n37_send_unlinked_more, net, what)
                } else {
                    phase = Phase.NO_CREDIT
                    detail = "Nothing was sent, and your money has not moved. The line found no prepaid credit for this wallet. Add credit at voxline.example/topup, then tap Call again: it sends this same $what."
                }
                // NO_LINK is used only without page-specific no-credit copy. Otherwise the
                // no-credit card shows the page's text.
                line?.runProgress(1L); Fx.reject(title)
            }
            "landed" -> {
                phase = Phase.STALE
                landed = true
                detail = a.getString(R.string.f21_landed_more)
                line?.runProgress(1L)
                // A landed send drops both dials, so holding() turns false and the saved record is
                // cleared.
                tel = null; raw = null
                InFlight.clearFor(a, screen())
            }
            "nonce-fixed" -> {
                phase = Phase.STALE
                acctStale = false
                detail = "Nothing was sent, and your money has not moved. $net had already moved past this $what's place in line, so this signed $what can never land. Start over and sign it again."
                line?.runProgress(1L); Fx.reject(title)
                tel = null
                InFlight.clearFor(a, screen())
            }
            "included" -> {
                phase = Phase.SENT
                status.visibility = View.VISIBLE
                status.text = includedText(net, sig)
                line?.runProgress(1L)
                overlay.hide()
                explorer.removeAllViews()
                // The explorer uses the echoed id and falls back to the held txid when the echo
                // carried none.
                network.minutes.hardline.ui.kit.ExplorerQr.view(a, Prefs.confirmResultNet(a), echoed.ifEmpty { txid.orEmpty() }, explorerCentered)?.let {
                    explorer.addView(it); explorer.visibility = View.VISIBLE }
                Fx.confirm(status); Fx.confirmTone()
                // Clearing tel ends holding(), and the later persist() keeps the record cleared.
                tel = null
                InFlight.clearFor(a, screen()) // terminal: the tx landed, nothing left to hold
                onIncluded()
            }
            "maintenance" -> {
                phase = Phase.MAINTENANCE
                detail = maintenance?.detail
                    ?: "Voxline is down for maintenance. Your payment was not sent. Please try again later. voxline.example has the latest news."
                line?.runProgress(1L); Fx.reject(title)
            }
            "resend-exhausted" -> {
                phase = Phase.NOT_SENT
                detail = "The line couldn't read the $what clearly, even after your phone called again. Nothing was sent and your money has not moved. Tones can get blurred on the way, often on long international routes. Call again: it sends the same signed $what, so it can only land once."
                line?.runProgress(1L); Fx.reject(title)
            }
            "resending-raw" -> {
                // The line asked for the full payload: switch to the raw dial if one is held.
                val hadRaw = raw != null
                // The raw dial replaces tel and is dropped, so later Call again and persist() use
                // the full payload dial.
                raw?.let { tel = it; raw = null }
                // The "resending" branches return before the result slot is cleared, so the
                // listener and the tick keep seeing the same state. This guard and the phase check
                // in "resending" keep repeats from bumping calls again. Once raw has been
                // consumed, a second raw request changes nothing.
                if (!hadRaw && (phase == Phase.RESENDING || phase == Phase.REDIAL)) return
                resendAt = System.currentTimeMillis()
                phase = Phase.RESENDING
                calls++
                detail = "The line asked for the full $what, so your phone is calling again with the same signed $what in full. Nothing was sent yet, and it can only ever land once."
                persist()
                return
            }
            "sol-stale" -> {
                phase = Phase.STALE
                solStale = true
                detail = solStaleText() ?: "Nothing was sent, and your money has not moved. The Solana nonce this $what was signed against has already been used, so these signed bytes can never go through. Get a fresh nonce, then send again."
                line?.runProgress(1L); Fx.reject(title)
                tel = null; raw = null
                InFlight.clearFor(a, screen()) // dead signed bytes: nothing to resume
            }
            "acct-stale" -> {
                phase = Phase.STALE
                acctStale = true
                detail = "Nothing was sent, and your money has not moved. Your wallet's $net details changed since it last synced, so this signed $what can't go through. Sync again, then send."
                line?.runProgress(1L); Fx.reject(title)
                tel = null; raw = null
                InFlight.clearFor(a, screen())
            }
            "resending" -> {
                // Already resending: nothing new to say.
                if (phase != Phase.RESENDING && phase != Phase.REDIAL) {
                    resendAt = System.currentTimeMillis()
                    phase = Phase.RESENDING
                    calls++
                    detail = "The line asked for the $what again, so your phone is redialling the same signed $what now. It can only ever land once, so nothing is sent twice."
                    persist()
                }
                return
            }
            else -> {
                // Any state not named above is treated as a result for another transaction.
                phase = Phase.CHECK
                detail = "A result came back for a different transaction. Your money is safe. Read your balance to see whether this $what went through before you call again."
                line?.runProgress(1L)
            }
        }
        // History records the state as received, not the settled value that chose the phase.
        val ref = reference
        if (ref > 0) History.setSendStatus(a, ref, state)
        Prefs.clearConfirmResult(a)
        persist()
    }

    private fun checkTimeout() {
        val now = System.currentTimeMillis()
        // The redial was placed: leave REDIAL and wait for its echo.
        if (phase == Phase.REDIAL && Prefs.raw(a).getLong("redial_placed_at", 0) >= resendAt - 1_000) {
            phase = Phase.RESENDING; persist(); return
        }
        // The redial for this send was skipped: say so now instead of waiting out the deadline.
        val skippedAt = Prefs.raw(a).getLong("redial_skipped_at", 0)
        // A skip marker counts only if it is stamped at or after this call's placedAt and is newer
        // than the last placed redial. This ignores a skip left by an earlier send, and a skip
        // that a later placed redial overtook.
        if (phase == Phase.RESENDING && skippedAt >= placedAt &&
            skippedAt > Prefs.raw(a).getLong("redial_placed_at", 0)) {
            phase = Phase.REDIAL
            detail = network.minutes.hardline.hlp.CallPolicy.skipMessage(
                Prefs.raw(a).getInt("redial_skip_why", 0), what)
            persist(); return
        }
        // The phone did not place the requested redial within the grace period.
        if (phase == Phase.RESENDING && resendAt > 0 && (now - resendAt) >= REDIAL_GRACE_MS &&
            Prefs.raw(a).getLong("redial_placed_at", 0) < resendAt - 1_000) {
            phase = Phase.REDIAL
            detail = "The line asked for the $what again, but your phone could not start the call by itself. Nothing was sent yet. Tap Call again: it places the same signed $what."
            persist(); return
        }
        // No result within the confirm window, counted from the newer of the pending confirm and the call's end.
        if (phase == Phase.WAITING || phase == Phase.RESENDING) {
            // The window starts from the later of the pending confirm and the call's return. If
            // both are 0, started stays 0 and this send never times out into NO_RESULT.
            val started = maxOf(Prefs.pendingConfirmAt(a), backAt)
            if (started > 0 && now - started >= CONFIRM_WINDOW_MS) {
                phase = Phase.NO_RESULT // the give-up card
                detail = a.getString(R.string.c14_wait_no_result)
                line?.runProgress(1L)
                if (reference > 0) History.setSendStatus(a, reference, "no-echo")
                persist()
            }
        }
    }

    // Nothing left to hold: the user started over or left.
    private fun discard() {
        // Clearing tel makes holding() false, so a later leave needs no confirmation.
        tel = null; raw = null
        phase = Phase.IDLE
        InFlight.clearFor(a, screen())
        render()
    }

    // Save the held send so the screen can restore it; clear it once there is nothing to hold.
    private fun persist() {
        // Any failure while saving is swallowed, and the screen keeps running without a saved
        // record.
        try {
            val t = tel
            // A send with no dial, or one that is SENT or IDLE, is never saved. Clearing tel in a
            // terminal branch therefore also removes the stored record.
            if (t == null || phase == Phase.SENT || phase == Phase.IDLE) { InFlight.clearFor(a, screen()); return }
            val m = LinkedHashMap<String, Any?>()
            m["sw.tel"] = t.toString()
            raw?.let { m["sw.raw"] = it.toString() }
            txid?.let { m["sw.txid"] = it }
            m["sw.armed"] = armed
            m["sw.incl"] = inclusionEcho
            m["sw.ref"] = reference
            m["sw.phase"] = phase.name
            m["sw.calls"] = calls
            m["sw.placedAt"] = placedAt
            m["sw.backAt"] = backAt
            m["sw.resendAt"] = resendAt
            m["sw.holding"] = holding()
            m["sw.what"] = what
            m["sw.detail"] = detail
            // The confirm tag is stored only when an echo is owed. A restore of an unarmed send
            // leaves net, chain and owner empty.
            if (armed) {
                // The pending-confirm tag, so a restored send can re-arm the same confirm.
                m["sw.net"] = Prefs.pendingConfirmNet(a).ifEmpty { Prefs.confirmResultNet(a) }
                m["sw.chain"] = Prefs.pendingConfirmChain(a)
                m["sw.owner"] = Prefs.pendingConfirmOwner(a) ?: ""
            }
            InFlight.save(a, screen(), InFlight.extrasOf(a.intent), m)
        } catch (_: Exception) {}
    }

    // Shows the failure card in place of the title.
    private fun renderOutcome(kind: Banner.Kind, header: String, safe: String, reason: String,
                              withSimFix: Boolean = false) {
        title.visibility = View.GONE
        meta.text = ""
        card.set(kind, header, safe, reason)
        // The SIM row is added to the card at most once for each instance.
        if (withSimFix && !simAdded) {
            val fix = SimChoice.failureRow(a)
            if (fix != null) { simAdded = true; card.extra.addView(fix, Kit.matchWrap(12, a)) }
        }
    }

    private fun render() {
        // The panel is hidden while calling and once sent. Otherwise it replaces the status line,
        // the digits and the line view.
        panel.visibility = if (phase == Phase.IDLE || phase == Phase.CALLING || phase == Phase.SENT) View.GONE else View.VISIBLE
        if (panel.visibility == View.VISIBLE) {
            // hidStatus records that the panel hid the status line, so only a status hidden here
            // is shown again.
            if (status.visibility == View.VISIBLE) { status.visibility = View.GONE; hidStatus = true }
            a.findViewById<View>(R.id.digits)?.visibility = View.GONE
            line?.visibility = View.GONE
        } else {
            if (hidStatus) { status.visibility = View.VISIBLE; hidStatus = false }
            line?.visibility = View.VISIBLE
        }
        // Holding also covers STALE and SENT, although holding() itself is false once sent.
        ChainSendUi.setHolding(a, holding() || phase == Phase.STALE || phase == Phase.SENT)
        done.visibility = if (
            (phase == Phase.SENT && showDone()) || (phase == Phase.STALE && landed)) View.VISIBLE else View.GONE
        val visible = panel.visibility == View.VISIBLE
        // With the panel hidden, the button visibility below is left as the last visible render
        // set it.
        if (!visible) { bar.stop(); return }

        // The call came back sooner than EARLY_MS after it was placed.
        val isEarly = backAt > 0 && (backAt - placedAt) < EARLY_MS

        // The card is cleared for in-flight phases, so an earlier failure card never shows above a
        // live wait.
        if (phase in setOf(Phase.WAITING, Phase.RESENDING, Phase.REDIAL, Phase.OPEN)) {
            card.clear(); title.visibility = View.VISIBLE
        }
        when (phase) {
            Phase.WAITING -> {
                val earlyEndSecs = network.minutes.hardline.hlp.CallPolicy.earlyEndSecs(placedAt, backAt)
                // The early-end copy appears only when CallPolicy.earlyEndSecs returns a
                // non-negative value.
                if (isEarly && earlyEndSecs >= 0) {
                    title.text = "The call ended early"
                    bar.stop(); bar.visibility = View.GONE
                    meta.text = network.minutes.hardline.hlp.CallPolicy.earlyEndText(earlyEndSecs)
                    more.setLines("Nothing was sent unless the call lasted long enough for the tones. " + sameBytesNote(what),
                        "If calls to other countries work from this SIM, call again. A call that drops within seconds can also mean weak coverage where you are.")
                } else {
                    title.text = "Waiting for the call back…"
                    bar.visibility = View.VISIBLE
                    bar.pulse()
                    meta.text = "${EchoWait.elapsed(backAt)} since the call ended. Usually about 10 seconds." +
                        if (isEarly) " If the call dropped, call again." else ""
                    more.setLines("The line calls back with the result. There is nothing to answer.", sameBytesNote(what))
                }
            }
            Phase.RESENDING -> {
                title.text = "Sending again…"
                bar.visibility = View.VISIBLE
                bar.pulse()
                meta.text = "Your phone is calling again with the same signed $what."
                more.setLines(detail, sameBytesNote(what))
            }
            Phase.REDIAL -> { // the phone did not redial by itself: nothing was sent
                title.text = "Tap Call again to finish sending"
                bar.stop(); bar.visibility = View.GONE
                meta.text = "Nothing was sent yet. It is the same signed $what."
                more.setLines(detail)
            }
            Phase.OPEN -> {
                if (usOpen) {
                    title.text = a.getString(R.string.u37_send_title)
                    bar.stop(); bar.visibility = View.GONE
                    meta.text = a.getString(R.string.u37_send_meta)
                    more.setLines(a.getString(R.string.u37_send_more, what), sameBytesNote(what))
                } else {
                    title.text = "Listen for the result on the call"
                    bar.stop(); bar.visibility = View.GONE
                    meta.text = "If the call dropped before you heard it, call again."
                    more.setLines("This network's result is spoken on the call. If the line asks for it again, your phone redials by itself.",
                        sameBytesNote(what))
                }
            }
            Phase.NOT_SENT -> {
                bar.stop(); bar.visibility = View.GONE
                renderOutcome(Banner.Kind.ERROR, "Not sent", "Your money has not moved.",
                    "The line couldn't read the call clearly. Call again: it sends the same signed $what, so it can only land once.",
                    withSimFix = true)
                more.setLines(detail)
            }
            Phase.NO_CREDIT -> {
                bar.stop(); bar.visibility = View.GONE
                val nc = noCredit
                renderOutcome(Banner.Kind.ERROR, nc?.first ?: "No credit on this wallet", "Nothing was sent.",
                    nc?.second ?: "Add credit, then call again. It sends this same $what.")
                more.setLines(detail)
            }
            Phase.NO_LINK -> {
                bar.stop(); bar.visibility = View.GONE
                // A caution, not an error: the credit exists but is not linked to this wallet.
                renderOutcome(Banner.Kind.CAUTION, a.getString(R.string.n37_unlinked_t),
                    "Nothing was sent, and your money has not moved.",
                    a.getString(R.string.n37_send_unlinked_b, what))
                more.setLines(detail)
            }
            Phase.MAINTENANCE -> {
                bar.stop(); bar.visibility = View.GONE
                val maintenance = maintenance
                if (maintenance != null)
                    renderOutcome(Banner.Kind.ERROR, maintenance.title, maintenance.safe, maintenance.reason)
                else renderOutcome(Banner.Kind.ERROR, "Voxline is down for maintenance",
                    "Nothing was sent and no credit was used.",
                    "Try again later. voxline.example has the latest news.")
                more.setLines(detail)
            }
            Phase.NO_RESULT -> {
                bar.stop(); bar.visibility = View.GONE
                renderOutcome(Banner.Kind.CAUTION, "No result heard yet", "It may have gone through.",
                    "Read your balance before you send again.", withSimFix = true)
                more.setLines(detail,
                    "Check voxline.example/status to see whether the line is up.",
                    BatteryGuide.hint())
            }
            Phase.CHECK -> {
                bar.stop(); bar.visibility = View.GONE
                renderOutcome(Banner.Kind.CAUTION, "Check your balance", "Your money is safe.",
                    "A result came back for a different transaction. Read your balance before you call again.")
                more.setLines(detail)
            }
            Phase.STALE -> {
                if (landed) {
                    bar.stop(); bar.visibility = View.GONE
                    renderOutcome(Banner.Kind.CAUTION, a.getString(R.string.f21_landed_t),
                        a.getString(R.string.f21_landed_safe), a.getString(R.string.b20_su_landed))
                    more.setLines(detail)
                }
                else {
                    bar.stop(); bar.visibility = View.GONE
                    // Solana stuck = used nonce → fresh nonce. Account changed → sync again. Never a redial here.
                    renderOutcome(Banner.Kind.ERROR, "Not sent", "Your money has not moved.",
                        when {
                            solStale -> "The nonce it was signed with is used up. Get a fresh nonce, then send again."
                            staleAction != null && acctStale -> "Your wallet changed since it last synced. Sync again, then send."
                            else -> "This signed $what can no longer land. Start over to sign it again."
                        })
                    more.setLines(detail)
                }
            }
            else -> {}
        }
        // Hide the meta line when a phase has none.
        meta.visibility = if (meta.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Whether this phase offers calling again (and cancelling); only while a signed send is held.
        val offerCall = when (phase) {
            // While waiting, Call again is offered only after an early return, since a full-length
            // call is still owed its echo.
            Phase.WAITING -> isEarly
            Phase.RESENDING, Phase.STALE, Phase.IDLE, Phase.CALLING, Phase.SENT -> false
            else -> true
        }
        // Calling again also needs a held dial, so a phase that cleared tel never offers it.
        val armResend = offerCall && tel != null
        // NO_CREDIT: lead with the way out; the redial moves into the drawer.
        val noCreditTerminal = phase == Phase.NO_CREDIT && noCredit == null
        val unlinkedTerminal = phase == Phase.NO_LINK
        val offerFresh = phase == Phase.STALE && solStale && onFreshNonce != null
        // staleAction runs on every STALE render with the current acctStale. A Solana stale send
        // never asks it.
        val stale = if (phase == Phase.STALE && !solStale) staleAction?.invoke(acctStale) else null
        topUp.visibility = if (noCreditTerminal) View.VISIBLE else View.GONE
        linkAll.visibility = if (unlinkedTerminal) View.VISIBLE else View.GONE
        // freshNonce serves both uses. They cannot coincide, because stale is null whenever
        // solStale is set.
        freshNonce.visibility = when {
            offerFresh -> View.VISIBLE
            stale != null -> View.VISIBLE
            else -> View.GONE
        }
        stale?.let {
            freshNonce.text = it.first
            freshNonce.setOnClickListener { v -> Fx.tick(v); it.second() }
        }
        callAgain.visibility =
            if (armResend && !noCreditTerminal && !unlinkedTerminal) View.VISIBLE else View.GONE
        callAgainQuiet.visibility = if (armResend && (noCreditTerminal || unlinkedTerminal)) View.VISIBLE else View.GONE
        // Cancel follows offerCall and also needs a held dial and canCancel().
        cancelSend.visibility =
            if (onCancelSend != null && canCancel() && tel != null && phase != Phase.SENT &&
                phase != Phase.STALE && phase != Phase.CALLING && phase != Phase.IDLE && offerCall) View.VISIBLE
            else View.GONE
        // A landed send never offers Start over, since Done closes it instead.
        startOver.visibility =
            if (!landed && (armResend || phase == Phase.STALE || phase == Phase.NO_RESULT)) View.VISIBLE else View.GONE
        battery.visibility = if (phase == Phase.NO_RESULT) View.VISIBLE else View.GONE
        // A stale send has nothing left to discard: Start over just leaves.
        if (phase == Phase.STALE) startOver.setOnClickListener { v -> Fx.tick(v); a.finish() }
        // The report link is built once, only under NO_RESULT.
        val reportHost = reportHost
        // The report link is added once per NO_RESULT stay. It is removed when the phase leaves
        // NO_RESULT or EchoReport.canOffer turns false.
        if (phase == Phase.NO_RESULT && reportHost.childCount == 0) {
            if (EchoReport.canOffer(a)) {
                    EchoReport.link(a, 5, 1, 0, "00")?.let {
                        reportHost.addView(it, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            .apply { marginStart = -Tok.dp(a, 12) }) }
            }
        }
        if (phase != Phase.NO_RESULT || !EchoReport.canOffer(a)) {
            reportHost.removeAllViews()
        }
        more.refresh()
    }

    // Restore a held send saved by persist(), if this screen has one.
    private fun restore() {
        // A record that fails to load is treated as having none.
        val rec = try { InFlight.forScreen(a, screen(), a.intent) } catch (_: Exception) { null } ?: return
        val t = rec.str("sw.tel")
        if (t != null) {
            tel = Uri.parse(t)
            raw = rec.str("sw.raw")?.let { Uri.parse(it) }
            txid = rec.str("sw.txid")
            armed = rec.boolOf("sw.armed")
            inclusionEcho = rec.boolOf("sw.incl")
            reference = rec.intOf("sw.ref")
            calls = rec.intOf("sw.calls")
            placedAt = rec.longOf("sw.placedAt")
            backAt = rec.longOf("sw.backAt")
            resendAt = rec.longOf("sw.resendAt")
            detail = rec.str("sw.detail") ?: ""
            // An unreadable phase name restores as OPEN.
            phase = try { Phase.valueOf(rec.phase) } catch (_: Exception) { Phase.OPEN }
            // usOpen is not saved. It is recomputed, and holds only for a restored OPEN with an
            // owed inclusion echo.
            usOpen = phase == Phase.OPEN && armed && inclusionEcho && network.minutes.hardline.store.EchoStreak.usPhone(a)
            // A saved CALLING phase means the screen went away during the call.
            if (phase == Phase.CALLING) pausedSincePlaced = true
            // Re-arm the hand-off against the SAME tx, capturing the restored txid and tag by value.
            val net = rec.str("sw.net") ?: ""
            val chain = rec.longOf("sw.chain")
            val owner = rec.str("sw.owner") ?: ""
            val tid = txid
            // The txid and tag are fixed at restore. raw is read from the field when the lambda
            // runs, so a raw already consumed by a raw request is not set as the fallback.
            rearm = { t2 ->
                if (tid != null) {
                    Prefs.setPendingConfirm(a, tid, net.ifEmpty { "the network" })
                    Prefs.setPendingConfirmScope(a, chain, owner)
                    Prefs.setRedial(a, t2.toString())
                    // The raw dial is registered as a fallback only when it differs from the dial
                    // being placed.
                    raw?.let { if (!it.equals(t2)) Prefs.setRawFallback(a, it.toString()) }
                }
            }
            a.findViewById<View>(R.id.theatre)?.visibility = View.VISIBLE
            status.text = "Your signed $what is still here. Reference $reference."
            // Only waiting phases resume the endless pulse. Every other restored phase shows the
            // line as finished.
            if (phase == Phase.WAITING || phase == Phase.RESENDING) line?.pulseForever() else line?.runProgress(1L)
            render()
        }
    }

    // The record is keyed by the activity's class name, so two instances of the same activity
    // share one record.
    private fun screen(): String = a.javaClass.simpleName

    // True while a signed tx is held and not yet sent.
    fun holding(): Boolean = tel != null && phase != Phase.SENT

    // Returns true if it intercepted (caller must NOT finish); otherwise the caller finishes.
    fun interceptLeave(): Boolean {
        // With nothing held, the caller leaves without a prompt.
        if (!holding()) return false
        confirmDiscard(a, what, onYes = { discard(); a.finish() })
        return true
    }

    // Unlike interceptLeave, this always asks, even when nothing is held.
    fun interceptLeaveThen(then: () -> Unit) {
        confirmDiscard(a, what, onYes = { discard(); then() })
    }

    fun onPause() {
        overlay.onPause()
        if (phase == Phase.CALLING) pausedSincePlaced = true
        live = false
        Prefs.raw(a).unregisterOnSharedPreferenceChangeListener(listener)
        // This drops the tick and any listener re-check still queued.
        handler.removeCallbacksAndMessages(null)
        bar.stop()
    }

    fun onResume() {
        // Coming back from the call: it has ended.
        if (phase == Phase.CALLING && pausedSincePlaced) {
            backAt = System.currentTimeMillis()
            val early = backAt - placedAt < EARLY_MS
            // usOpen never applies to a call that came back within EARLY_MS.
            usOpen = armed && inclusionEcho && !early && network.minutes.hardline.store.EchoStreak.usPhone(a)
            // With no echo owed, or when usOpen applies, the result is spoken on the call, so the
            // phase is OPEN instead of WAITING.
            phase = if (armed && inclusionEcho && !usOpen) Phase.WAITING else Phase.OPEN
            if (phase == Phase.WAITING) line?.pulseForever() else line?.runProgress(1L)
            persist()
        }
        live = true
        Prefs.raw(a).registerOnSharedPreferenceChangeListener(listener)
        // The listener is unregistered while paused, so a result written in that time is picked up
        // here.
        checkOutcome()
        // Removing the tick first keeps a single one-second loop across repeated resumes.
        handler.removeCallbacks(tick)
        handler.post(tick)
        overlay.onResume()
    }

    // The dial was placed: hold the tx until the echo lands. A null `txid` means no echo is owed,
    // but the bytes are still held.
    fun placed(dial: Uri, txid: String?, reference: Int, raw: Uri? = null,
               inclusionEcho: Boolean = true, rearmWith: (Uri) -> Unit = {}) {
        // armed follows whether a txid was given. The txid is lowercased to match echoes
        // case-insensitively.
        tel = dial; this.txid = txid?.lowercase(); this.reference = reference; armed = txid != null
        rearm = rearmWith
        this.inclusionEcho = inclusionEcho
        // Placing a send resets the call count to 1 and clears every stale flag and timestamp from
        // a previous send.
        this.raw = raw; solStale = false; acctStale = false; landed = false; calls = 1; resendAt = 0; placedAt = System.currentTimeMillis()
        pausedSincePlaced = false; backAt = 0; phase = Phase.CALLING
        explorer.visibility = View.GONE
        EchoReport.arm(a)
        overlay.show(network.minutes.hardline.ui.kit.CallOverlay.estimateSecs(network.minutes.hardline.ui.kit.CallOverlay.digitsOf(dial)))
        persist(); render()
    }

    companion object {
        /**
         * The sheet is held weakly, so it does not keep a finished activity alive. It is shared
         * across all instances.
         */
        private var discardSheet: WeakReference<Sheet>? = null

        fun confirmDiscard(a: Activity, what: String, onYes: () -> Unit) {
            // Leaves called back-to-back must not stack a second sheet over the first.
            val existing = discardSheet?.get()
            // A second request while the sheet is showing is dropped together with its onYes.
            if (existing != null && existing.isShowing) return
            discardSheet = WeakReference(Sheet.confirm(a, "Start over?",
                "This clears the signed $what from this screen. If it already reached the network " +
                    "it stays sent, so read your balance before you send again.",
                yes = "Start over", destructive = true,
                cancel = "Keep it", onYes = { onYes() }))
        }

        /**
         * REDIAL_GRACE_MS is 20 s, CONFIRM_WINDOW_MS is 5 minutes and EARLY_MS is 8 s.
         */
        private const val REDIAL_GRACE_MS = 20_000L
        private const val CONFIRM_WINDOW_MS = 300_000L
        private const val EARLY_MS = 8_000L
        const val MAINTENANCE_TITLE = "Voxline is down for maintenance"
        const val MAINTENANCE_BODY = "Voxline is down for maintenance. Your payment was not sent. Please try again later. voxline.example has the latest news."
        const val MAINTENANCE_TEXT = "$MAINTENANCE_BODY No credit was used."

        fun sameBytesNote(what: String): String =
            "Call again places the same signed $what. It is one transaction, so it can only ever land once."
    }
}
