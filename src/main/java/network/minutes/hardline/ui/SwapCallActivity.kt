package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONObject

import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.InFlight
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.SwapStore
import network.minutes.hardline.swap.SwapAfter
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.swap.SwapResultEcho
import network.minutes.hardline.swap.TokenRef
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.swap.SwapUi

/**
 * Swap by call. Places the transaction the swap sheets signed (a swap, a wrap, an allowance or its
 * removal), handed over as extras info (JSON), frame (compact), raw (the full typed transaction,
 * which the line asks for when it can't rebuild the compact one) and txid, and follows it to its
 * result. A swap or wrap ends with the line's swapped / not swapped call back, which
 * ScreeningService files in SwapStore; an allowance ends with the send outcome SendWait reads.
 */
class SwapCallActivity : Activity() {

    private lateinit var info: JSONObject
    private lateinit var chain: SwapChains.Chain
    private lateinit var txid: String
    private lateinit var kind: String
    private lateinit var steps: LinearLayout
    private lateinit var waitBox: LinearLayout
    private lateinit var result: TextView
    private lateinit var foot: LinearLayout
    private var sendWait: SendWait? = null
    private var settled = false

    /** Swaps and wraps end with the swap result call back; allowances with the send outcome. */
    private val swapping get() = kind == "swap" || kind == "wrap"

    private val live = LiveState(this, { SwapStore.key(it) }) { checkResult() }

    private fun dp(i: Int) = Tok.dp(this, i)

    /** The action in words, and the word for it done. */
    private fun words(): Pair<String, String> {
        val sym = info.optString("fromSym")
        return when (kind) {
            "wrap" -> if (info.optString("from") == TokenRef.Native.decimal()) "Wrap ${info.optString("paid")}" to "Wrapped"
                else "Unwrap ${info.optString("paid")}" to "Unwrapped"
            "approve" -> "Allow $sym" to "Allowed"
            "revoke" -> (if (info.optBoolean("standalone")) "Remove the $sym allowance" else "Reset the $sym allowance") to "Removed"
            else -> "Swap ${info.optString("paid")}" to "Swapped"
        }
    }

    private fun stepNames() = listOf("Signed on this phone", "Sent as tones", words().second)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LockGuard.bounced(this)) return
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // Without the signed call and its chain there is nothing to place.
        val frame = intent.getStringExtra("frame") ?: return finish()
        info = try { JSONObject(intent.getStringExtra("info") ?: "") } catch (e: Exception) { return finish() }
        chain = SwapChains.byId(info.optLong("chain")) ?: return finish()
        txid = intent.getStringExtra("txid") ?: info.optString("txid")
        kind = info.optString("kind", "swap")
        DialPlan.warmSimCountry(this)
        build()
        // An allowance inside a swap leads back to it; a removal on its own just closes.
        val toSwap = !swapping && !info.optBoolean("standalone")
        sendWait = SendWait(this, waitBox.getChildAt(0) as TextView, null,
            if (swapping) kind else "allowance",
            onIncluded = { allowanceDone() },
            doneLabel = if (toSwap) "Back to the swap" else "Done",
            onDone = if (toSwap) ({ backToSwap() }) else null)
        // A screen that SendWait restored still holds its call; only a new one dials.
        if (sendWait?.holding() != true) place(frame, intent.getStringExtra("raw"))
    }

    private fun build() {
        val root = Kit.col(this).apply { setBackgroundColor(Tok.INK) }
        root.addView(SwapUi.topBar(this))
        val col = Kit.col(this).apply { setPadding(0, dp(4), 0, dp(24)) }
        root.addView(ScrollView(this).apply { addView(col) }, LinearLayout.LayoutParams(-1, 0, 1f))
        foot = Kit.col(this).apply { setPadding(dp(20), dp(8), dp(20), dp(12)) }
        root.addView(foot)
        setContentView(root)
        Edge.fit(this)

        col.addView(Kit.text(this, words().first, Tok.Type.HEADLINE).apply {
            setPadding(dp(20), dp(8), dp(20), dp(4)); isAccessibilityHeading = true })
        col.addView(Kit.text(this, chain.name, Tok.Type.BODY_S, Tok.MUTED).apply { setPadding(dp(20), 0, dp(20), 0) })
        // The rows the review showed: a swap or wrap pays and gets; an allowance pays nothing, it
        // lets Uniswap's swap contract move the token. A removal from Token permissions has no amounts.
        val allows = if (SwapStore.settings(this).exactApproval) "${info.optString("paid")}, this swap only"
            else "Your ${info.optString("fromSym")}, when you sign a swap"
        val amounts = if (swapping) listOf("You pay" to "paid", "You get at least" to "minNet") else emptyList()
        val rows = listOfNotNull(if (kind == "approve") Kit.kvRow(this, "Lets Uniswap move", allows) else null) +
            (amounts + ("Network fee" to "netFee"))
            .mapNotNull { (label, key) -> info.optString(key).ifBlank { null }?.let { Kit.kvRow(this, label, it) } } +
            Kit.kvRow(this, "Credit", "10 cents")
        SwapUi.onSheet(col, SwapUi.raisedGroup(this, rows), 14)
        steps = Kit.col(this).apply { setPadding(dp(20), dp(18), dp(20), 0) }
        col.addView(steps)
        SwapUi.tracker(this, steps, stepNames(), 1)
        // SendWait puts its panel right below the status line, so both live in one box.
        waitBox = Kit.col(this).apply { setPadding(dp(20), dp(12), dp(20), 0) }
        waitBox.addView(Kit.text(this, "", Tok.Type.BODY_S, Tok.MUTED))
        col.addView(waitBox)
        result = Kit.text(this, "", Tok.Type.BODY).apply { setPadding(dp(20), dp(16), dp(20), 0); visibility = View.GONE }
        col.addView(result)
    }

    private fun tel(line: String, frame: String): Uri = Uri.parse("tel:" + Uri.encode("$line,,$frame", ",*+"))

    private fun place(frame: String, rawFrame: String?) {
        val line = DialPlan.pickBest(this, emptyList()) ?: DialPlan.pick(this)
        val dial = tel(line, frame)
        val raw = rawFrame?.let { tel(line, it) }
        CallGate.check(this) {
            // An old outcome can't settle this call.
            Prefs.clearConfirmResult(this)
            arm(raw, dial)
            NonceGate.recordPlaced(this, chain.chainId, info.optLong("nonce"))
            CallGate.dial(this, dial)
            // A placed swap or wrap used up its price and nonce: the next one asks for a new price.
            if (swapping) SwapStore.clearQuote(this)
            Prefs.bumpCounter(this)
            val ref = Prefs.counter(this)
            record(ref, line)
            sendWait?.placed(dial, txid, ref, raw) { u -> onCallUri(raw, u) }
            SwapUi.tracker(this, steps, stepNames(), 1, listOf(null, "Stay on the call until it ends.", null))
        }
    }

    /** Calling again re-arms the same transaction. */
    private fun onCallUri(raw: Uri?, u: Uri) = arm(raw, u)

    /** Arms what the line's answer is filed under: the swap watch for a swap or wrap, and the
     *  pending send outcome with its redial and raw fallback (ScreeningService). */
    private fun arm(raw: Uri?, dial: Uri) {
        if (swapping) SwapStore.armWatch(this, txid, info)
        Prefs.setPendingConfirm(this, txid, chain.name)
        Session.address?.let { Prefs.setPendingConfirmScope(this, chain.chainId, it) }
        Prefs.setRedial(this, dial.toString())
        Prefs.setRawFallback(this, raw?.takeIf { it != dial }?.toString())
    }

    private fun record(ref: Int, line: String) {
        val recipient = info.optString("recipient").ifBlank { null }
        val sub = when {
            !swapping -> "Uniswap router on ${chain.name}"
            recipient != null -> "To ${Kit.short(recipient)}"
            else -> "For at least ${info.optString("minNet")}"
        }
        History.addSwap(this, kind, words().first, if (swapping) info.optString("paid") else "", sub, ref, line,
            chain.name, txid, chain.chainId, info.optString("from"), info.optString("fromSym"),
            if (swapping) info.optString("toSym") else "", recipient == null, info.optString("gasWei"))
    }

    /** An allowance or its removal was included: the review counts the step, Token permissions
     *  drops a removed one. */
    private fun allowanceDone() {
        val token = info.optString("from")
        if (info.optBoolean("standalone")) {
            SwapStore.markRevoked(this, chain.chainId, info.optString("fromSym"))
            SwapStore.clearAllowanceSteps(this, chain.chainId, token)
        } else SwapStore.noteAllowanceStep(this, chain.chainId, token)
        SwapUi.tracker(this, steps, stepNames(), 3)
    }

    /** Back to the swap: its review while the held price outlasts the swap's call, else a new
     *  price that opens the review by itself. */
    private fun backToSwap() {
        val at = SwapStore.quote(this)?.optLong("at") ?: 0L
        val reprice = SwapAfter.needsNewPrice(at, System.currentTimeMillis(), SwapAfter.TYPICAL_SWAP_DIGITS)
        startActivity(Intent(this, SwapActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(if (reprice) "reprice" else "review", true).putExtra("autoReview", reprice))
        finish()
    }

    /** A swap or wrap's result, once ScreeningService has filed the line's call back. */
    private fun checkResult() {
        if (!::kind.isInitialized || !swapping || settled) return
        val r = SwapResultEcho.parse(SwapStore.result(this, txid)) ?: return
        val done = words().second
        when (r) {
            is SwapResultEcho.Result.Swapped -> {
                History.adoptOutcome(this, txid, "included")
                val who = if (info.optString("recipient").isBlank()) "You" else "They"
                result.text = "$done. $who got ${SwapUi.amount(r.amount)} ${info.optString("toSym")}."
                SwapUi.tracker(this, steps, stepNames(), 3)
            }
            is SwapResultEcho.Result.NotSwapped -> {
                result.text = r.message
                result.visibility = View.VISIBLE
                // Not included yet: it may still land before the deadline.
                if (r.reason == 5) return
            }
        }
        settled = true
        result.visibility = View.VISIBLE
        // The result replaces the wait, and the call is no longer held.
        sendWait?.onPause(); sendWait = null
        waitBox.visibility = View.GONE
        InFlight.clearFor(this, javaClass.simpleName)
        foot.addView(Kit.primary(this, "Done") { finish() })
    }

    override fun onResume() {
        super.onResume()
        live.start(); sendWait?.onResume()
        // A result that came while the screen was away.
        checkResult()
    }

    override fun onPause() {
        super.onPause()
        live.stop(); sendWait?.onPause()
    }

    override fun onBackPressed() {
        if (sendWait?.interceptLeave() == true) return
        super.onBackPressed()
    }
}
