package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.hlp.EvmSyncState
import network.minutes.hardline.hlp.PaymentUri
import network.minutes.hardline.hlp.ReviewCheck
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.hlp.SyncPayload
import network.minutes.hardline.hlp.TokenRegistry
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.store.CustomTokens
import network.minutes.hardline.store.EchoStreak
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

class SendActivity : Activity() {

    companion object {
        private const val REQ_SCAN = 9
    }

    private var callPhase: String? = null
    private var balanceOnPrimary: Boolean = false
    private var builtFrame: String? = null
    private var reference: Int = 0
    private var scannedDestTag: Long? = null
    private var scannedTagFor: String? = null

    private lateinit var asset: SendItem
    private var stage: Stage = Stage.RECIPIENT

    enum class Stage { RECIPIENT, AMOUNT, CALL }

    // ── Flow stages ──────────────────────────────────────────

    private fun showStage(s: Stage, animate: Boolean = true) {
        // True when moving to a later stage; the entering view then starts 24dp to the right, and
        // 24dp to the left when returning to an earlier stage.
        val back = s.ordinal > stage.ordinal
        // Must follow the direction check, which compares against the stage being left.
        stage = s
        mapOf(
            Stage.RECIPIENT to R.id.stageRecipient,
            Stage.AMOUNT to R.id.stageAmount,
            Stage.CALL to R.id.theatre
        ).forEach { (st, id) ->
            val v = findViewById<View>(id)
            if (st == s) {
                v.visibility = View.VISIBLE
                // With motion off, the view just appears at its resting alpha and position.
                if (animate && Fx.motionOn(this)) {
                    v.alpha = 0f
                    v.translationX = Tok.dpf(this, if (back) 24f else -24f)
                    v.animate().alpha(1f).translationX(0f)
                        .setDuration(280).setInterpolator(Fx.ENTER).start()
                }
            } else v.visibility = View.GONE
        }
        // The bottom navigation shows only on the recipient stage.
        findViewById<View>(R.id.bottomNav).visibility =
            if (s == Stage.RECIPIENT) View.VISIBLE else View.GONE
    }

    private fun showWaiting(early: Boolean) {
        // The phase is recorded and persisted before any UI changes.
        callPhase = "waiting"
        persistInFlight("waiting")
        val status = findViewById<TextView>(R.id.status)
        status.text = if (early) getString(R.string.c14_send_early, reference)
        else getString(R.string.c14_send_waiting, reference)
        showStage(Stage.CALL, animate = false)
        callState(
            getString(if (early) R.string.send_waiting_title_early else R.string.send_waiting_title),
            Kit.Status.BROADCAST, true
        )
        // Marks the first two steps done and the third as current.
        track(2)
        // US phones get the longer status text and a progress run instead of the pulse.
        if (!early && EchoStreak.usPhone(this)) {
            status.text = getString(R.string.u37_send_meta) + "\n\n" +
                getString(R.string.u37_send_more, "payment") + " Reference $reference."
            callState(getString(R.string.u37_send_title), Kit.Status.BROADCAST, true)
            findViewById<LineView>(R.id.line).runProgress(1L)
            // This branch returns before the pulse starts, and here the call-again action depends
            // only on a frame having been built.
            showCallAgain(builtFrame != null)
            return
        }
        findViewById<LineView>(R.id.line).pulseForever()
        // Outside the US branch, call-again is offered only in the early case with a built frame.
        showCallAgain(early && builtFrame != null)
    }

    // A review note when the cached EVM gas data is a day old or older.
    private fun staleSyncRow(): List<Pair<String, String>> {
        if (asset.kind != SendKind.NATIVE && asset.kind != SendKind.ERC20) return emptyList()
        val addr = Session.address ?: Prefs.address(this) ?: return emptyList()
        val at = Prefs.evmGasSyncAt(this, asset.chainId, addr)
        // A timestamp of zero or less means no sync was recorded, so no note. Times are in epoch
        // seconds, so a sync 90,000 s ago (over 86,400) shows the note.
        if (at <= 0L || System.currentTimeMillis() / 1000 - at < 86_400)
            return emptyList()
        return listOf(getString(R.string.review_sync_label) to
            getString(R.string.review_sync_stale, Holdings.ago(at)))
    }

    // The Available row and the spendable maximum, from the last cached read.
    private fun syncedAvailable(): Pair<String, String?>? {
        val l = lastRead(asset.symbol, asset.network) ?: return null
        val h = held(asset.symbol, asset.network)
        // An estimated holding is labelled "about" so it isn't read as exact.
        val note = if (h?.via == "estimate") "about " else ""
        val avail = "Available: $note${ReviewCheck.fmt(l.first)} ${asset.symbol} " +
            "(${readWords(h, l.second)})"
        // Only native and ERC-20 sends get a spendable maximum; other kinds show the Available row
        // alone.
        if (asset.kind != SendKind.NATIVE && asset.kind != SendKind.ERC20)
            return avail to null
        val me = Session.address ?: Prefs.address(this).orEmpty()
        val maxFee = Prefs.evmMaxFee(this, asset.chainId, me)?.toBigIntegerOrNull()
        val cap = ReviewCheck.max(
            l.first, asset.kind == SendKind.ERC20,
            asset.decimals, maxFee,
            gasLimit()
        )?.toPlainString()
        return avail to cap
    }

    // The symbol for a token contract: the bundled registry first, then the
    // user's custom tokens, then nothing.
    private fun tokenSymbolFor(chainId: Long, contract: String): String? =
        TokenRegistry.find(chainId, contract)?.symbol ?: try {
            // The contract is matched case-insensitively, and any exception while reading custom
            // tokens gives no symbol.
            CustomTokens.list(this).firstOrNull {
                it.chainId == chainId && it.contract.equals(contract, true)
            }?.symbol
        } catch (_: Exception) { null }

    private fun track(done: Int, broadcasting: Boolean = false) {
        val box = findViewById<LinearLayout>(R.id.tracker)
        box.removeAllViews()
        listOf(
            "Signed on this phone",
            "Sent as tones",
            "Confirmed by the line"
        ).forEachIndexed { i, label ->
            val n = i + 1
            // 2 is done, 1 is the current step and 0 is pending. With done = 2 and no broadcast,
            // steps 1–2 are done and step 3 is current. While broadcasting, no step is marked
            // current.
            val state = when {
                n <= done -> 2
                n == done + 1 && !broadcasting -> 1
                else -> 0
            }
            val row = Kit.row(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = Tok.dp(this@SendActivity, 36)
            }
            row.addView(View(this).apply {
                background = Kit.rounded(
                    if (state == 2) Tok.TEXT else 0,
                    Tok.dpf(this@SendActivity, 2f), Tok.dp(this@SendActivity, 1).coerceAtLeast(2),
                    if (state == 0) Tok.STROKE else Tok.TEXT
                )
            }, LinearLayout.LayoutParams(Tok.dp(this, 12), Tok.dp(this, 12)))
            row.addView(Kit.text(
                this, label, Tok.Type.BODY,
                if (state == 0) Tok.DIM else Tok.TEXT
            ).apply { textSize = 16f }, Kit.weight().apply { leftMargin = Tok.dp(this@SendActivity, 14) })
            box.addView(row)
            // Connectors sit only between the three rows and fill once the step above them is
            // done.
            if (i < 2) box.addView(View(this).apply {
                setBackgroundColor(if (n <= done) Tok.TEXT else Tok.HAIRLINE)
            }, LinearLayout.LayoutParams(Tok.dp(this, 2), Tok.dp(this, 14)).apply { leftMargin = Tok.dp(this@SendActivity, 5) })
        }
    }

    // ── Entry and validation ─────────────────────────────────

    // An XRP X-address carries a destination tag. Unpack it into the payee and
    // the tag rather than passing it through as the payee. Returns true if unpacked.
    private fun unpackXAddress(): Boolean {
        if (asset.kind != SendKind.XRP_NATIVE) return false
        val field = findViewById<EditText>(R.id.payee)
        val raw = field.text.toString()
        if (!PaymentUri.looksLikeXAddress(raw)) return false
        val parsed = PaymentUri.parse(raw)
        // On a parse error the field is left unchanged and false is returned.
        parsed.error?.let { codeRefusal("This XRP address can't be used", it); return false }
        // The tag is stored alongside the payee it came with.
        scannedDestTag = parsed.destTag
        scannedTagFor = parsed.payee
        field.setText(parsed.payee)
        Snack.show(this, if (parsed.destTag != null)
            "X-address unpacked: destination tag ${parsed.destTag} filled in."
        else "X-address unpacked.")
        return true
    }

    private fun validatePayee(strict: Boolean = false) {
        val text = findViewById<EditText>(R.id.payee).text.toString()
        val check = findViewById<TextView>(R.id.payeeCheck)
        val box = findViewById<View>(R.id.payeeBox)
        val go = findViewById<Button>(R.id.toAmount)
        // Assets that aren't live skip address checking and always allow continuing.
        if (!asset.live) {
            check.visibility = View.GONE
            go.isEnabled = true; go.alpha = 1f
            box.setBackgroundResource(R.drawable.field_bg)
            return
        }
        val family = RecipientPicker.familyOf(asset)
        // An asset with no address family never validates.
        val ok = family != null && RecipientPicker.validAddress(family, text)
        go.isEnabled = ok
        go.alpha = if (ok) 1f else 0.4f
        // An empty field keeps the button disabled but shows no error unless strict.
        if (text.isEmpty() && !strict) {
            check.visibility = View.GONE
            box.setBackgroundResource(R.drawable.field_bg)
            return
        }
        check.visibility = View.VISIBLE
        if (ok) {
            // ok implies family is non-null here.
            val known = AddressBook.listFor(this, family!!)
                .firstOrNull { it.address.equals(text, ignoreCase = true) }
            check.text = if (known != null && known.label.isNotBlank())
                "Saved as ${known.label}"
            else "${asset.network} address"
            check.setTextColor(Tok.MUTED)
            check.setCompoundDrawablesRelative(null, null, null, null)
            box.setBackgroundResource(R.drawable.field_bg)
        } else {
            Kit.fieldError(
                box, check,
                "This doesn't look like ${article(asset.network)} ${asset.network} address. ${addressShape()}"
            )
        }
    }

    // ── Scan results ─────────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed scan is ignored.
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK) {
            data?.getStringExtra("qr")?.let { raw ->
                // A balance sync code first, then an EVM sync state code,
                // then a payment code.
                when (SyncPayload.apply(this, raw)) {
                    true -> { History.addSync(this, asset.symbol, asset.network, ""); Snack.show(this, "Balance synced"); return }
                    false -> { Snack.show(this, "That sync code is for a different wallet"); return }
                    null -> {}
                }
                when (EvmSyncState.apply(this, raw)) {
                    // Repaints so the newly applied gas state shows before sending.
                    true -> { History.addSync(this, asset.symbol, asset.network, ""); paint(); Snack.show(this, "${asset.network} is ready to send."); return }
                    false -> { Snack.show(this, "That sync code is for a different wallet"); return }
                    null -> {}
                }
                applyScannedCode(PaymentUri.parse(raw))
            }
        }
    }

    // ── Navigation ───────────────────────────────────────────

    override fun onBackPressed() {
        when (stage) {
            Stage.AMOUNT -> showStage(Stage.RECIPIENT)
            Stage.CALL -> {
                // Cleared before leaving so the call's balance display doesn't carry over.
                balanceOnPrimary = false
                leaveCall()
            }
            else -> super.onBackPressed()
        }
    }
}
