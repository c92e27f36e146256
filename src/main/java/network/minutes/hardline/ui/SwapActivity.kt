/*
 * Runs the swap screen: the user picks a sell and a buy token on one chain, types an amount, pays
 * for a price that returns by silent calls, and then opens a review. Activity fields hold the
 * selection and the typed text; SwapStore holds the draft, the pending request and the returned
 * quote, which are matched back to the selection on each render. getPrice stores a pending request
 * and dials. pickUp later merges the returned blob into a stored quote, and render, renderFrom,
 * renderTo and renderState rebuild the views from that stored state. A one-second tick, running
 * only between onResume and onPause, polls for results and redraws only when stateSig changes.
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
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

import org.json.JSONObject

import network.minutes.hardline.R
import network.minutes.hardline.abi.Hex
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.GridCaps
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.SwapStore
import network.minutes.hardline.swap.QuoteReply
import network.minutes.hardline.swap.QuoteRequest
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.swap.SwapFee
import network.minutes.hardline.swap.SwapMath
import network.minutes.hardline.swap.SwapPlanner
import network.minutes.hardline.swap.TokenRef
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.CallbackGate
import network.minutes.hardline.ui.kit.EchoRetry
import network.minutes.hardline.ui.kit.EchoWait
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Keypad
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.ScreeningRole
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.swap.SwapSheets
import network.minutes.hardline.ui.swap.SwapUi

/**
 * Swap screen. The selling amount is typed and the receiving amount is shown from a held price.
 * Amounts are BigInteger base units.
 */
class SwapActivity : Activity() {

    /**
     * Used until restoreDraft runs in onCreate; restoreDraft falls back to the same id when the
     * draft names no chain SwapChains knows.
     */
    private var chain: SwapChains.Chain = SwapChains.byId(8453)!!
    private lateinit var from: SwapUi.Side
    private lateinit var to: SwapUi.Side
    /**
     * The amount as typed, in token units with a dot, such as "12.5". amountBase converts it to
     * base units.
     */
    private var amountText = ""
    /**
     * Holds the reason text from SwapChains.notOffered. While set, render shows only the empty
     * state, and every path that picks a supported chain or token sets it back to null.
     */
    private var unsupported: String? = null          // set when the picked chain isn't offered
    private lateinit var content: LinearLayout

    private lateinit var groupHost: LinearLayout
    private lateinit var fromHost: LinearLayout
    private lateinit var toHost: LinearLayout
    private lateinit var below: LinearLayout         // notes and warnings
    private lateinit var tracker: LinearLayout
    private lateinit var keypadHost: LinearLayout
    private lateinit var primary: Button
    private lateinit var secondaryHost: LinearLayout

    /**
     * Started in onResume and stopped in onPause. Each time it fires, it picks up any returned
     * price and redraws.
     */
    private val live = LiveState(this, { SwapStore.key(it) }) { pickUp(); render() }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cleared in onPause so a tick already queued stops itself instead of posting again.
     */
    private var ticking = false
    /**
     * The stateSig value from the last full renderState. The tick compares against it to decide
     * between a rebuild and a clock update.
     */
    private var lastSig = ""

    private fun dp(i: Int) = Tok.dp(this, i)

    /** Amount in base units, or null when the field is empty, zero or not a number. */
    private fun amountBase(): BigInteger? {
        // "0." is rejected before parsing; any other zero, such as "0.00", parses to zero and is
        // dropped by the signum check.
        if (amountText.isEmpty() || amountText == "0.") return null
        return try {
            // The decimal point moves right by the token's decimals, so "1.5" with 6 decimals
            // gives 1500000. Any fraction finer than the token's decimals, such as "0.0000001"
            // with 6, makes toBigIntegerExact throw, and the catch returns null.
            BigDecimal(amountText).movePointRight(from.decimals).toBigIntegerExact()
                .takeIf { it.signum() > 0 }
        } catch (e: Exception) { null }
    }

    /**
     * Clears any compound drawables. A FRESH age gets the regular face in the muted colour; any
     * other age gets the medium face in the full text colour.
     */
    private fun ageGlyph(tv: TextView, sec: Long) {
        tv.setCompoundDrawablesRelative(null, null, null, null)
        val fresh = SwapMath.age(sec) == SwapMath.Age.FRESH
        tv.typeface = if (fresh) Tok.regular else Tok.medium
        tv.setTextColor(if (fresh) Tok.MUTED else Tok.TEXT)
    }

    /**
     * Builds the fixed view tree once. The render methods only refill its hosts (fromHost, toHost,
     * below, tracker, secondaryHost) and toggle visibility, so every lateinit view must exist
     * before render runs.
     */
    private fun build() {
        val root = Kit.col(this).apply { setBackgroundColor(Tok.INK) }
        root.addView(Kit.row(this).apply {
            setPadding(dp(20), dp(16), dp(8), dp(8))
            addView(Kit.text(this@SwapActivity, "Swap", Tok.Type.HEADLINE)
                .apply { isAccessibilityHeading = true }, Kit.weight())
            addView(Kit.iconButton(this@SwapActivity, R.drawable.ic_t_more, "Swap settings") {
                // Any change in the settings sheet drops the held quote, because a quote priced
                // under the old settings must not be reviewed.
                SwapSheets.settings(this@SwapActivity, chain, from, to) {
                    SwapStore.clearQuote(this@SwapActivity)
                    render()
                }
            })
        })
        // Children in order: the token group, notes, the wait tracker, a flexible spacer, the
        // keypad, the primary button and the secondary actions.
        content = Kit.col(this)
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(layoutInflater.inflate(R.layout.bottombar, root, false))
        setContentView(root)
        Edge.fit(this)
        Nav.bind(this, R.id.t_swap)

        groupHost = Kit.col(this)
        content.addView(groupHost, LinearLayout.LayoutParams(-1, -2).apply {
            leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(8)
        })
        val group = Kit.group(this)
        fromHost = Kit.col(this).apply { setPadding(dp(16), dp(16), dp(16), dp(6)) }
        toHost = Kit.col(this).apply { setPadding(dp(16), dp(6), dp(16), dp(16)) }
        group.addView(fromHost)
        group.addView(seam())
        group.addView(toHost)
        groupHost.addView(group)

        below = Kit.col(this).apply { setPadding(dp(20), dp(14), dp(20), 0) }
        content.addView(below)
        tracker = Kit.col(this).apply { setPadding(dp(20), dp(14), dp(20), 0) }
        content.addView(tracker)

        // With weight 1 and zero height, this spacer takes all spare height, so the keypad and
        // primary button sit at the bottom.
        content.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))   // keypad hugs the action

        keypadHost = Kit.col(this)
        content.addView(keypadHost, LinearLayout.LayoutParams(-1, -2).apply {
            leftMargin = dp(8); rightMargin = dp(8)
        })
        keypadHost.addView(Keypad(this, Keypad.Mode.AMOUNT) { key(it) })

        // This label is replaced on every renderState and renderEmpty, so it shows only until the
        // first render.
        primary = Kit.primary(this, "Get a price (10 cents)") { onPrimary() }
        content.addView(primary, LinearLayout.LayoutParams(-1, -2).apply {
            leftMargin = dp(20); rightMargin = dp(20); topMargin = dp(8)
        })

        secondaryHost = Kit.col(this).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL }
        content.addView(secondaryHost, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    }

    /**
     * The amountText value the user last confirmed in the over-balance sheet. getPrice skips that
     * sheet while the text is unchanged; any edit to the amount makes it ask again.
     */
    private var overBalanceOkFor: String? = null

    /**
     * Returns before restoreDraft has set the tokens, for example after a LockGuard bounce in
     * onCreate.
     */
    private fun render() {
        if (!::from.isInitialized) return
        val caps = Prefs.gridCaps(this)
        groupHost.visibility = View.VISIBLE
        // An unsupported chain is checked before the capability bit, so its message wins when both
        // apply.
        unsupported?.let { reason ->
            return renderEmpty(reason,
                "You can swap on Ethereum, Base, Arbitrum, Optimism, Polygon, BNB Smart Chain, Avalanche, Linea and Blast.",
                "Pick another network") { pickNetwork() }
        }
        // Without the SWAP_V1 bit in the stored grid caps, nothing can be priced, and the screen
        // sends the user to Settings.
        if ((caps and GridCaps.SWAP_V1) == 0) {
            return renderEmpty("Swaps are coming to your line soon",
                "Your line hasn't switched swaps on yet. Refresh numbers in Settings, Advanced, to check. Nothing is dialled until then.",
                "Open Settings") {
                startActivity(android.content.Intent(this, SettingsActivity::class.java))
            }
        }
        keypadHost.visibility = View.VISIBLE
        renderFrom(); renderTo(); renderState()
    }

    /**
     * Hides the token group and the keypad and clears the notes, tracker and secondary hosts. It
     * then rebinds the primary button to onAction; renderState binds it back to onPrimary on the
     * next normal render.
     */
    private fun renderEmpty(title: String, body: String, action: String, onAction: () -> Unit) {
        groupHost.visibility = View.GONE
        keypadHost.visibility = View.GONE
        below.removeAllViews(); tracker.removeAllViews(); secondaryHost.removeAllViews()
        below.addView(Kit.col(this).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(96), dp(8), 0)
            addView(FrameLayout(this@SwapActivity).apply {
                background = Kit.rounded(Tok.PANEL, Tok.dpf(this@SwapActivity, 16f))
                addView(Kit.icon(this@SwapActivity, R.drawable.ic_swap, Tok.MUTED, 28),
                    FrameLayout.LayoutParams(dp(28), dp(28), android.view.Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(64), dp(64)))
            addView(Kit.text(this@SwapActivity, title, Tok.Type.TITLE).apply { gravity = android.view.Gravity.CENTER },
                Kit.matchWrap(20, this@SwapActivity))
            addView(Kit.text(this@SwapActivity, body, Tok.Type.BODY, Tok.MUTED).apply { gravity = android.view.Gravity.CENTER },
                Kit.matchWrap(8, this@SwapActivity))
        })
        primary.text = action
        primary.isEnabled = true
        primary.setOnClickListener { Fx.tick(it); onAction() }
    }

    /**
     * Amounts up to 10 characters show at 34sp and longer ones at 26sp; an empty field shows a dim
     * "0".
     */
    private fun renderFrom() {
        fromHost.removeAllViews()
        fromHost.addView(Kit.row(this).apply {
            addView(tokenButton(from) {
                SwapSheets.pickToken(this@SwapActivity, chain, true, from, to) { c, s ->
                    chooseFrom(c, s)
                }
            }, Kit.weight())
            addView(Kit.text(this@SwapActivity,
                if (amountText.isEmpty()) "0" else SwapUi.group(amountText),
                Tok.Type.HOLDINGS, if (amountText.isEmpty()) Tok.DIM else Tok.TEXT, true).apply {
                gravity = android.view.Gravity.END
                maxLines = 1
                textSize = if (amountText.length > 10) 26f else 34f
            }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
        })
        fromHost.addView(Kit.row(this).apply {
            // A holding whose via is "estimate" is shown as "About ..." with its estimate note;
            // any other holding shows the read time. The Max button appears only when some holding
            // exists.
            val held = SwapUi.holding(this@SwapActivity, chain, from)
            val balanceText = if (held != null) {
                if (held.via == "estimate") "About ${SwapUi.group(held.amount)} · ${Holdings.estimateShort(held).lowercase()}"
                else "You have ${SwapUi.group(held.amount)} · read ${Holdings.ago(held.at)}"
            } else "Balance not read yet"
            addView(Kit.text(this@SwapActivity, balanceText,
                Tok.Type.BODY_S, if (held != null) Tok.MUTED else Tok.DIM, true).apply { maxLines = 1 }, Kit.weight())
            if (held != null) addView(Kit.textButton(this@SwapActivity, "Max", Tok.TEXT) {
                // max receives the holding's display string, which may contain grouping commas;
                // max strips them before parsing.
                max(held.amount)
            }.apply { minimumHeight = dp(36); minHeight = dp(36); setPadding(dp(8), 0, 0, 0) })
        }, Kit.matchWrap(6, this))
    }

    /**
     * The value on the right follows a fixed priority: a matching held quote, then an active wait,
     * then a refusal for this pair, then a prompt to get a price.
     */
    private fun renderTo() {
        toHost.removeAllViews()
        val q = heldQuote()
        toHost.addView(Kit.row(this).apply {
            addView(tokenButton(to) {
                SwapSheets.pickToken(this@SwapActivity, chain, false, to, from) { c, s ->
                    chooseTo(c, s)
                }
            }, Kit.weight())
            val wait = waitState()?.takeIf { it.active }
            val (value, color, type) = when {
                q != null -> {
                    // A wrap shows amountOut unchanged. A swap passes amountOut through
                    // SwapMath.expectedNet with the current fee's bips, or 50 when
                    // SwapFee.current() is null.
                    val out = if (q.first.wrap) q.first.amountOut
                        else SwapMath.expectedNet(q.first.amountOut, SwapFee.current()?.bips ?: 50)
                    Triple(SwapUi.amount(out, to.decimals), Tok.TEXT, Tok.Type.HOLDINGS)
                }
                wait != null -> Triple("Getting a price", Tok.MUTED, Tok.Type.BODY_S)
                heldRefusal() != null -> Triple("No price", Tok.MUTED, Tok.Type.BODY_S)
                else -> Triple("Get a price to see", Tok.DIM, Tok.Type.BODY_S)
            }
            addView(Kit.text(this@SwapActivity, value, type, color, true).apply {
                gravity = android.view.Gravity.END
                maxLines = 1
                if (type == Tok.Type.HOLDINGS && value.length > 10) textSize = 26f
            }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
        })
        // heldQuote only returns when the stored amount equals amountBase's string, so amountBase
        // is non-null inside this block.
        q?.let { (qq, at) ->
            val basis = if (qq.wrap) "1 ${from.symbol} = 1 ${to.symbol}"
                else SwapUi.rateLine(from.symbol, to.symbol,
                    SwapMath.rate(amountBase()!!, from.decimals, qq.amountOut, to.decimals))
            toHost.addView(Kit.row(this).apply {
                addView(Kit.text(this@SwapActivity, "Rate · $basis",
                    Tok.Type.BODY_S, Tok.MUTED, true).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, Kit.weight())
                // Age in whole seconds since the quote's "at" time. renderState and tickClocks
                // recompute it and find the label again by its "age" tag.
                val sec = (System.currentTimeMillis() - at) / 1000
                addView(Kit.text(this@SwapActivity, SwapUi.ago(sec), Tok.Type.BODY_S, Tok.MUTED, true).apply {
                    tag = "age"
                    ageGlyph(this, sec)
                }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
            }, Kit.matchWrap(6, this))
        }
    }

    /**
     * Uses the same guards as render, so the tick loop never draws over the uninitialised screen
     * or an empty state.
     */
    private fun renderState() {
        if (!::from.isInitialized || unsupported != null || (Prefs.gridCaps(this) and GridCaps.SWAP_V1) == 0) return
        // Saved before drawing so the tick only rebuilds again when some part of the signature
        // changes.
        lastSig = stateSig()
        below.removeAllViews(); tracker.removeAllViews(); secondaryHost.removeAllViews()
        // Refresh the age label of a held price in place.
        heldQuote()?.let { (_, at) ->
            toHost.findViewWithTag<TextView>("age")?.let { tv ->
                val sec = (System.currentTimeMillis() - at) / 1000
                tv.text = SwapUi.ago(sec)
                ageGlyph(tv, sec)
            }
        }
        val wait = waitState()
        val amt = amountBase()
        val held = heldQuote()
        val refused = heldRefusal()

        // Rebound on every render because renderEmpty may have pointed the button at another
        // action.
        primary.setOnClickListener { Fx.tick(it); onPrimary() }

        when {
            // A live wait owns the screen.
            wait != null && wait.active -> {
                // While receiving, the label counts the echoes received so far against the total
                // expected, for example 3 of 5.
                val statusLabel = when (wait.phase) {
                    EchoWait.Phase.RECEIVING ->
                        "Price on its way: ${wait.got} of ${wait.total} echoes"
                    else -> "Price on its way"
                }
                // The tracker reaches step 1 once echoes are arriving, or once tel_return_at is
                // later than the wait's start; otherwise it stays at step 0.
                SwapUi.tracker(this, tracker, listOf(
                    "Asking the line", statusLabel, "Ready"),
                    if (wait.phase == EchoWait.Phase.RECEIVING
                        || Prefs.raw(this).getLong("tel_return_at", 0L) > wait.startedAt) 1 else 0,
                    listOf(
                        if (wait.retrying) "Asking once more by itself" else "Request sent",
                        "Your phone will get a few silent calls. You don't need to answer them.", null))
                // Tagged "elapsed" so tickClocks can update this text each second without a
                // rebuild.
                tracker.addView(Kit.text(this, EchoWait.elapsed(wait.startedAt), Tok.Type.BODY_S, Tok.DIM, true).apply {
                    tag = "elapsed"; setPadding(dp(30), dp(10), 0, 0)
                })
                primary.text = "Getting a price"
                primary.isEnabled = false
                keypadHost.visibility = View.GONE
                secondaryHost.addView(Kit.textButton(this, "Cancel", Tok.MUTED) { cancelPrice() })
            }
            // A failed wait shows its failure text even when an older matching quote is still
            // held.
            wait != null && wait.phase == EchoWait.Phase.FAILED -> {
                below.addView(SwapUi.note(this,
                    EchoFailCopy.text(this, R.string.g37_price_garbled, R.string.g37_price_noreply),
                    SwapPlanner.Level.RED))
                primary.text = "Try again (10 cents)"
                primary.isEnabled = amt != null
            }
            // A missed wait is reported only when no matching quote is held; otherwise the held
            // quote is shown below.
            wait != null && wait.phase == EchoWait.Phase.MISSED && held == null -> {
                below.addView(SwapUi.note(this,
                    "The price didn't arrive in full. A partial price is never used, so get a new one.",
                    SwapPlanner.Level.RED))
                primary.text = "Get a new price (10 cents)"
                primary.isEnabled = amt != null
            }
            // A refusal is matched on chain and tokens but not on amount, so it stays on screen
            // after the amount is edited, until a quote for the new amount is stored.
            refused != null && held == null -> {
                below.addView(SwapUi.warnBlock(this, refusalTitle(refused.status),
                    refusalBody(refused), Tok.MUTED))
                // These labels must stay in step with the refusal branch in onPrimary, which runs
                // the matching action for each status.
                primary.text = when (refused.status) {
                    2, 6 -> "Change amount"
                    1, 3, 7 -> "Pick another token"
                    4 -> "Pick another network"
                    else -> "Try again (10 cents)"
                }
                primary.isEnabled = true
            }
            held != null -> {
                val (qq, at) = held
                // An EXPIRED quote stays on screen but is never reviewed: onPrimary sends it to
                // getPrice instead.
                val expired = SwapMath.age((System.currentTimeMillis() - at) / 1000) == SwapMath.Age.EXPIRED
                below.addView(SwapUi.note(this, "Swaps use Uniswap. Price, then swap, by call."))
                // balanceOk is taken from the decoded reply.
                if (!qq.balanceOk) {
                    below.addView(SwapUi.note(this,
                        "You may not have enough ${from.symbol}. Read your balance or lower the amount.",
                        SwapPlanner.Level.AMBER), Kit.matchWrap(8, this))
                }
                if (expired) {
                    below.addView(SwapUi.note(this,
                        "This price is more than 5 minutes old. Get a new one before you swap.",
                        SwapPlanner.Level.AMBER), Kit.matchWrap(8, this))
                    primary.text = "Get a new price (10 cents)"
                } else {
                    // Among wraps, a native sell token means wrapping; any other sell token means
                    // unwrapping.
                    primary.text = if (qq.wrap) {
                        val wrapping = from.ref == TokenRef.Native
                        if (wrapping) "Review wrap" else "Review unwrap"
                    } else "Review swap"
                }
                primary.isEnabled = true
            }
            else -> {
                below.addView(SwapUi.note(this, "Swaps use Uniswap. Price, then swap, by call."))
                primary.text = if (amt == null) "Enter an amount" else "Get a price (10 cents)"
                primary.isEnabled = amt != null
            }
        }
    }

    /**
     * Titles for the refusal status codes; the same codes pick the primary button label in
     * renderState and the action in onPrimary.
     */
    private fun refusalTitle(status: Int) = when (status) {
        1 -> "No pool for this pair"
        2 -> "Not enough in the pool"
        3 -> "Token list not known"
        4 -> "Not offered on ${chain.name}"
        5 -> "The price couldn't be read"
        6 -> "Amount too small"
        7 -> "Not a token"
        else -> "No price"
    }

    /**
     * Statuses 1 and 7 get fixed text. Any other status uses the reply's own message and adds
     * "Nothing was charged." unless the message already contains "charged".
     */
    private fun refusalBody(r: QuoteReply.Result.Refused) = when (r.status) {
        1 -> "There is no Uniswap pool for ${from.symbol} and ${to.symbol} on ${chain.name}. Nothing was charged."
        7 -> "That address isn't a token on ${chain.name}. Check the custom token. Nothing was charged."
        else -> if (r.message.contains("charged")) r.message else r.message + " Nothing was charged."
    }

    // ---- actions ----

    private fun key(k: String) {
        // Keypad.apply returns null for a keystroke it rejects, which shakes the amount field. An
        // unchanged result skips the redraw.
        val t = Keypad.apply(amountText, k, from.decimals)
        if (t == null) { Fx.shake(fromHost); return }
        if (t == amountText) return
        amountText = t
        // Redraws through the three parts instead of render, so the empty-state checks are skipped
        // on each keystroke.
        renderFrom(); renderTo(); renderState()
    }

    /**
     * Handles both "1,234.5"-style strings and plain numbers. Text that still fails to parse
     * leaves the amount unchanged.
     */
    private fun max(rawBalance: String) {
        // For the native coin, the worst-case network fee is kept back.
        val held = try { BigDecimal(rawBalance.replace(",", "")) } catch (e: Exception) { return }
        // Only the native coin keeps a reserve. The fee estimate uses the single-route gas ceiling
        // scaled by the chain's gasScale, at tier 2's first value.
        val out = if (from.ref == TokenRef.Native) {
            val gasWei = SwapMath.maxNetworkFeeWei(SwapMath.Route.SINGLE.ceiling * chain.gasScale,
                SwapChains.gasTier(chain, 2).first)
            // The reserve is converted from wei to whole coins. A wei figure of 2000000000000000
            // becomes 0.002.
            val reserve = BigDecimal(gasWei).movePointLeft(18)
            held.subtract(reserve)
                .also { if (it.signum() <= 0) { Snack.show(this, "Not enough ${from.symbol} to swap after the network fee."); return } }
                .also { Snack.show(this, "We keep ${reserve.stripTrailingZeros().toPlainString()} ${from.symbol} back for the network fee.") }
        } else held
        // Rounded down to at most 8 decimal places, or to the token's decimals if fewer, so
        // 0.123456789 becomes "0.12345678". A rounded-down max never exceeds the holding.
        amountText = out.setScale(minOf(from.decimals, 8), RoundingMode.DOWN).stripTrailingZeros().toPlainString()
        render()
    }

    /**
     * A fresh held quote opens the review, and the review's reprice callback runs getPrice. A
     * refusal runs its status's action. Every other case, an expired quote included, asks for a
     * new price.
     */
    private fun onPrimary() {
        val held = heldQuote()
        val refused = heldRefusal()
        val wait = waitState()
        when {
            held != null && SwapMath.age((System.currentTimeMillis() - held.second) / 1000) != SwapMath.Age.EXPIRED ->
                SwapSheets.review(this, chain, from, to, amountBase()!!, held.first, held.second, quoteObj()) {
                    getPrice()
                }
            // A refused reply leads to its next step.
            refused != null && held == null && wait?.active != true -> when (refused.status) {
                // Picking a new buy token also drops the refusal, so the next render starts clean.
                1 -> SwapSheets.pickToken(this, chain, false, to, from) { c, s ->
                    SwapStore.clearQuote(this); chooseTo(c, s) }
                // Clears both the refusal and the amount so the user types a new amount.
                2, 6 -> {
                    SwapStore.clearQuote(this)
                    amountText = ""; render()
                }
                3, 7 -> SwapSheets.pickToken(this, chain, false, to, from) { c, s ->
                    SwapStore.clearQuote(this); chooseTo(c, s) }
                4 -> pickNetwork()
                else -> getPrice()
            }
            else -> getPrice()
        }
    }

    /**
     * The gates run in order: amount, balance confirmation, call screening, the CALL_PHONE
     * permission, a signed-in address, no wait already busy, a request that builds, and then the
     * two call gates. Any failure returns before anything is stored or dialled.
     */
    private fun getPrice() {
        // An invalid amount shakes the field and stops here.
        val amt = amountBase() ?: return Fx.shake(fromHost)
        // Pricing more than the last read balance asks first.
        SwapUi.holding(this, chain, from)?.let { held ->
            val have = try { BigDecimal(held.amount.replace(",", "").trim()) } catch (_: Exception) { null }
            // Compares in token units. For example, base units 2500000 with 6 decimals become 2.5
            // against the held display amount.
            val want = BigDecimal(amt).movePointLeft(from.decimals)
            val over = overBalanceOkFor != amountText
            // If have fails to parse, the check is skipped and pricing goes ahead.
            if (have != null && want > have && over) {
                // A read balance offers "Change amount", which just closes the sheet. An estimate
                // offers to open BalanceActivity for that asset.
                val confirmed = held.via != "estimate"
                val why = if (confirmed) "You have ${SwapUi.group(held.amount)} ${from.symbol}, read ${Holdings.ago(held.at)}. "
                    else "You have about ${SwapUi.group(held.amount)} ${from.symbol}: " +
                        "${Holdings.estimateLine(held).replaceFirstChar { c -> c.lowercase() }}. "
                Sheet.confirm(this, "More than your last read balance",
                    why + "A price costs 10 cents, and a swap of more than you hold would not go through.",
                    "Get a price anyway (10 cents)",
                    cancel = if (confirmed) "Change amount" else getString(R.string.b22_read_btn),
                    onCancel = if (confirmed) null else {
                        { startActivity(Intent(this, BalanceActivity::class.java)
                            .putExtra("asset_key", "${from.symbol.uppercase()}|${chain.name}")) }
                    }) { overBalanceOkFor = amountText; getPrice() }
                // Confirming records the amount and calls getPrice again, which then passes this
                // check because overBalanceOkFor matches.
                return
            }
        }
        // Where the screening role is available, it must be held before dialling.
        if (ScreeningRole.available(this) && !ScreeningRole.held(this)) {
            Snack.show(this, "Prices come back as silent call backs, so TELRPC needs to screen calls first.")
            startActivity(Intent(this, PermissionsActivity::class.java)); return
        }
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent(this, PermissionsActivity::class.java)); return
        }
        val me = Session.address ?: return
        if (EchoWait.refuseIfBusy(this)) return
        val custom = from.ref is TokenRef.Custom || to.ref is TokenRef.Custom
        val swap = SwapStore.settings(this)
        // A request that cannot be built shows an error built by Kit.say, with a fallback message,
        // and dials nothing.
        val msg = try {
            QuoteRequest.build(chain, 1, from.ref, to.ref, amt,
                QuoteRequest.Options(swap.pinnedFee, swap.directOnly),
                Hex.dec(me), Prefs.flashCallbackNumber(this))
        } catch (e: Exception) {
            return Snack.show(this, Kit.say(e,
                "That swap can't be priced. Nothing was charged. Check the amount and the two coins, then try again.",
                "Nothing was charged."), Snack.Kind.ERROR)
        }
        CallbackGate.check(this, CallbackGate.Kind.ANSWER, null) {
        CallGate.check(this) {
        // Busy is checked again here, inside the gate callbacks, right before any state changes.
        if (EchoWait.refuseIfBusy(this)) return@check
        // The old quote is dropped first, so until the reply arrives the screen shows the wait
        // instead of a stale price.
        SwapStore.clearQuote(this)
        val reqAt = System.currentTimeMillis()
        // The pending record keeps the request tag and the token ids. pickUp and decode need them
        // to match and decode the reply, and heldQuote later matches the same chain, tin, tout and
        // amount.
        SwapStore.setPendingQuote(this, JSONObject()
            .put("chain", chain.chainId).put("lv", 1)
            .put("tin", from.id()).put("tout", to.id())
            .put("amount", amt.toString()).put("tag", msg.reqTag).put("reqAt", reqAt))
        // Arms the full-flash wait under the same code, "89", that pickUp and waitState filter on.
        Prefs.setPendingFullFlash(this, "89", me, 5)
        val num = DialPlan.requestLine(this)
        // Commas in a tel: URI are dial pauses. Uri.encode leaves ",", "*" and "+" as they are, so
        // the pauses and the frame reach the dialler.
        val uri = Uri.parse("tel:" + Uri.encode("$num,,${msg.frame}", ",*+"))
        EchoRetry.noteRequest(this, EchoRetry.Kind.FULL_SYNC, uri)
        CallGate.dial(this, uri)
        History.addSync(this, "${from.symbol} to ${to.symbol} price", chain.name, num, "Price check: ${from.symbol} to ${to.symbol}")
        render()
        } }
    }

    /**
     * Drops the pending request and the armed wait. The render that follows then leaves the wait
     * state.
     */
    private fun cancelPrice() {
        Prefs.clearPendingFullFlash(this); SwapStore.clearPendingQuote(this)
        Prefs.raw(this).edit().putLong("ff_end_at", System.currentTimeMillis()).putBoolean("ff_end_ok", true).putInt("ff_end_total", 0).apply()
        render()
    }

    /** Picks up a price that came back by call and stores it as the held quote. */
    private fun pickUp() {
        // The result is read and cleared first, so a tick or a LiveState callback never handles it
        // twice. If no pending request exists, the result is still discarded.
        val raw = Prefs.fullFlashResult(this, "89") ?: return
        Prefs.clearFullFlashResult(this, "89")
        val pend = pendingQuote() ?: return
        SwapStore.clearPendingQuote(this)
        // Any "B:" prefix is removed, and the body is kept as the quote's "blob" for decode to
        // read later.
        val body = raw.removePrefix("B:")
        // Copies the pending record, adding the blob and the arrival time that heldQuote returns
        // as the quote's age base.
        val withBlob = JSONObject(pend.toString()).put("blob", body).put("at", System.currentTimeMillis())
        val net = SwapChains.byId(pend.optLong("chain")) ?: return
        // Decodes before storing. An unreadable reply leaves no quote and asks for a new price.
        val r = decode(withBlob)
        if (r == null) {
            return Snack.show(this, "The price couldn't be read. Nothing was charged for it. Get a new price.")
        }
        // Refusals are stored as well, which is how heldRefusal finds them.
        SwapStore.setQuote(this, withBlob)
        // Any allowance steps recorded for the sell token on this chain are dropped once a new
        // reply is stored.
        SwapUi.byId(this, net, pend.optString("tin"))?.let { sw ->
            SwapStore.clearAllowanceSteps(this, net.chainId, sw.id())
        }
        // The quote carries the selected gas tier and nonce; record them for the signed-in address.
        if (r is QuoteReply.Result.Quote) {
            // The gas tier's two bounds are stored as strings, with the time in seconds.
            Session.address?.let { addr ->
                val (lo, hi) = SwapChains.gasTier(net, r.gasTier)
                Prefs.setEvmSync(this, net.chainId, addr, r.nonce, lo.toString(), hi.toString(),
                    System.currentTimeMillis() / 1000)
            }
        }
        if (r is QuoteReply.Result.Quote) {
            // Rate movement before review. The previous rate for this pair, held for the next quote.
            val sell = SwapUi.byId(this, net, pend.optString("tin"))
            val buy = SwapUi.byId(this, net, pend.optString("tout"))
            if (sell != null && buy != null && !r.wrap) {
                // Rates are kept per chain and ordered pair, so a reverse pair has its own
                // history.
                val key = "${net.chainId}_${sell.id()}_${buy.id()}"
                // The earlier rate goes into the stored quote before the new rate replaces it, so
                // the review can compare the two. The quote is saved a second time to include
                // them.
                SwapStore.lastRate(this, key)?.let { (rate, at) ->
                    withBlob.put("prevRate", rate).put("prevAt", at)
                    SwapStore.setQuote(this, withBlob)
                }
                SwapStore.setLastRate(this, key, SwapMath.rate(BigInteger(pend.getString("amount")),
                    sell.decimals, r.amountOut, buy.decimals))
            }
            Fx.confirm(primary)
            // The flag is set by a reprice hand-off in onResume. It is cleared before use, so it
            // opens at most one review.
            if (SwapStore.raw(this, "swap_auto_review")) {
                SwapStore.setRaw(this, "swap_auto_review", false)
                // Posted to run after the current work. It opens the review only if the quote
                // still matches the selection.
                primary.post { if (heldQuote() != null) onPrimary() }
            }
        }
        render()
    }

    /**
     * Any missing field, unknown chain or token, or decode error gives null, so callers treat a
     * malformed stored quote as no quote.
     */
    private fun decode(obj: JSONObject): QuoteReply.Result? = try {
        val net = SwapChains.byId(obj.getLong("chain")) ?: return null
        val sell = SwapUi.byId(this, net, obj.getString("tin"))?.ref ?: return null
        val buy = SwapUi.byId(this, net, obj.getString("tout"))?.ref ?: return null
        QuoteReply.decode(Hex.dec(obj.getString("blob")), obj.getInt("tag"), net.chainId,
            obj.optInt("lv", 1), sell, buy)
    } catch (e: Exception) { null }

    /** A stored quote for this exact pair and amount, decoded, or null. */
    private fun heldQuote(): Pair<QuoteReply.Result.Quote, Long>? {
        val o = quoteObj() ?: return null
        // Each field must match: chain, both token ids, and the amount as a base-unit string.
        // Changing any of them hides the quote without deleting it.
        if (o.optLong("chain") != chain.chainId || o.optString("tin") != from.id()
            || o.optString("tout") != to.id() || o.optString("amount") != amountBase()?.toString()) return null
        // Returns the quote with its arrival time in milliseconds; a refusal gives null here.
        return (decode(o) as? QuoteReply.Result.Quote)?.let { it to o.optLong("at") }
    }

    private fun heldRefusal(): QuoteReply.Result.Refused? {
        val o = quoteObj() ?: return null
        if (o.optLong("chain") != chain.chainId || o.optString("tin") != from.id()
            || o.optString("tout") != to.id()) return null
        return decode(o) as? QuoteReply.Result.Refused
    }

    private fun quoteObj() = SwapStore.quote(this)
    private fun pendingQuote() = SwapStore.pendingQuote(this)

    /**
     * Only a wait under code "89" counts. A full-sync wait under any other code is ignored by this
     * screen.
     */
    private fun waitState(): EchoWait.S? = EchoWait.fullSync(this).takeIf { it.chainCode == "89" }

    private fun stateSig(): String {
        val wait = waitState()
        val held = heldQuote()
        // Covers each value that changes the drawn structure: wait phase and counts, retrying,
        // whether a quote is held and its age band, the refusal status, the amount, and whether a
        // call return came after the wait began. With no wait, the comparison uses Long.MAX_VALUE
        // and is false.
        return listOf(wait?.phase, wait?.got, wait?.total, wait?.retrying, held != null,
            held?.let { SwapMath.age((System.currentTimeMillis() - it.second) / 1000) },
            heldRefusal()?.status, amountBase(),
            Prefs.raw(this).getLong("tel_return_at", 0) > (wait?.startedAt ?: Long.MAX_VALUE)
        ).joinToString("|")
    }

    /**
     * Called when the signature has not changed. It updates the text of the tagged age and elapsed
     * labels without rebuilding any views.
     */
    private fun tickClocks() {
        // Only the age label and the elapsed time change in place.
        heldQuote()?.let { (_, at) ->
            toHost.findViewWithTag<TextView>("age")?.text =
                SwapUi.ago((System.currentTimeMillis() - at) / 1000)
        }
        waitState()?.takeIf { it.active }?.let { w ->
            tracker.findViewWithTag<TextView>("elapsed")?.text = EchoWait.elapsed(w.startedAt)
        }
    }

    // ---- chain / token selection ----

    private fun tokenButton(s: SwapUi.Side, onTap: () -> Unit): View = Kit.row(this).apply {
        // Builds the tappable token row: coin icon, symbol with a chevron, and the chain name
        // below. The content description reads the symbol and chain.
        addView(SwapUi.coin(this@SwapActivity, chain, s))
        addView(Kit.col(this@SwapActivity).apply {
            addView(Kit.row(this@SwapActivity).apply {
                addView(Kit.text(this@SwapActivity, s.symbol, Tok.Type.BODY_L).apply {
                    typeface = Tok.semibold; textSize = 17f; maxLines = 1
                })
                addView(Kit.icon(this@SwapActivity, R.drawable.ic_chevron_down, Tok.MUTED, 16),
                    LinearLayout.LayoutParams(dp(16), dp(16)).apply { leftMargin = dp(6) })
            })
            addView(Kit.text(this@SwapActivity, chain.name, Tok.Type.BODY_S, Tok.MUTED), Kit.matchWrap(2, this@SwapActivity))
        }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(12) })
        isClickable = true; isFocusable = true
        setBackgroundResource(R.drawable.row_bg)
        contentDescription = "${s.symbol} on ${chain.name}. Change"
        setOnClickListener { Fx.tick(it); onTap() }
    }

    /**
     * A hairline divider with a 48dp round flip button centred on it, between the sell and buy
     * rows.
     */
    private fun seam(): View = FrameLayout(this).apply {
        addView(View(this@SwapActivity).apply { setBackgroundColor(Tok.HAIRLINE) },
            FrameLayout.LayoutParams(-1, 1, android.view.Gravity.CENTER_VERTICAL).apply { leftMargin = dp(16) })
        val flip = FrameLayout(this@SwapActivity).apply {
            background = Kit.rounded(Tok.RAISED, Tok.dpf(this@SwapActivity, 16f), dp(3), Tok.INK)
            isClickable = true; isFocusable = true
            contentDescription = "Flip: swap the other way"
            addView(Kit.icon(this@SwapActivity, R.drawable.ic_swap, Tok.TEXT, 22),
                FrameLayout.LayoutParams(dp(22), dp(22), android.view.Gravity.CENTER))
            setOnClickListener { Fx.tick(it); flip() }
        }
        addView(flip, FrameLayout.LayoutParams(dp(48), dp(48), android.view.Gravity.CENTER))
        layoutParams = LinearLayout.LayoutParams(-1, dp(48))
    }

    /** Swap selling and buying, carrying the held quote's amount when there is one. */
    private fun flip() {
        // Carries the quoted amountOut, before any fee, as the new sell amount.
        val q = heldQuote()?.first
        // Rounded down to at most 6 decimals. For example, amountOut 1234567 with 6 decimals
        // carries "1.234567". A result of "0" carries nothing.
        val carry = if (q != null && amountText.isNotEmpty()) {
            BigDecimal(q.amountOut).movePointLeft(to.decimals)
                .setScale(minOf(to.decimals, 6), RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString().takeIf { it != "0" }
        } else null
        val f = from; from = to; to = f
        amountText = carry ?: ""
        // The old quote was priced for the other direction, so it is dropped.
        SwapStore.clearQuote(this)
        render()
    }

    /**
     * A token from another chain switches the chain and picks a default buy token there. On the
     * same chain, choosing the current buy token swaps the two sides. Either way, the amount is
     * cleared.
     */
    private fun chooseFrom(c: SwapChains.Chain?, s: SwapUi.Side) {
        if (c != null && c.chainId != chain.chainId) {
            chain = c; from = s
            to = SwapUi.defaultTo(this, c, s)
        } else {
            if (s.id() == to.id()) to = from
            from = s
        }
        unsupported = null
        amountText = ""
        render()
    }

    /**
     * Unlike chooseFrom, the amount is kept. On a new chain, the sell side becomes the native
     * coin, or a default when the native coin is the buy token.
     */
    private fun chooseTo(c: SwapChains.Chain?, s: SwapUi.Side) {
        if (c != null && c.chainId != chain.chainId) {
            chain = c; to = s
            from = SwapUi.native_(this, c).takeIf { it.id() != to.id() }
                ?: SwapUi.defaultTo(this, c, to)
        } else {
            if (s.id() == from.id()) from = to
            to = s
        }
        unsupported = null
        render()
    }

    private fun pickNetwork() {
        // Chain ids 100 and 869 are added so they appear in the picker. Any pick that
        // SwapChains.byId does not know sets unsupported and shows the empty state.
        val ids = (SwapChains.ALL.map { it.chainId } + 100L + 869L).toSet()
        val nets = EvmChains.ALL.filter { it.chainId in ids }
        NetworkPicker.show(this, "Swap on", nets, chain.chainId) { net ->
            val sc = SwapChains.byId(net.chainId)
            if (sc == null) {
                unsupported = SwapChains.notOffered(net.chainId)
                render(); return@show
            }
            chain = sc
            unsupported = null
            from = SwapUi.native_(this, sc)
            to = SwapUi.defaultTo(this, sc, from)
            amountText = ""
            render()
        }
    }

    /** Called when routed from another screen with a token picked. */
    private fun openWith(symbol: String, networkName: String?) {
        // Does not render; both callers render after it. A symbol with no case-insensitive match
        // on the chosen chain leaves everything unchanged.
        val found = SwapChains.ALL.firstOrNull { it.name == networkName }
        // A named chain that isn't offered is not reread as the current one.
        if (found == null && networkName != null && networkName != chain.name) {
            // An unknown name passes -1 to notOffered.
            val code = EvmChains.byName(networkName)?.chainId ?: -1L
            unsupported = SwapChains.notOffered(code)
            return
        }
        // A null network name means the current chain.
        val net = found ?: chain
        val side = SwapUi.tokens(this, net).firstOrNull { it.symbol.equals(symbol, true) } ?: return
        chain = net; from = side
        unsupported = null
        // Keeps the buy token if it differs from the new sell token and exists on the chain;
        // otherwise picks a default.
        to = if (to.id() != side.id()) {
            SwapUi.byId(this, net, to.id()) ?: SwapUi.defaultTo(this, net, side)
        } else SwapUi.defaultTo(this, net, side)
        amountText = ""
    }

    // ---- draft ----

    private fun saveDraft() {
        // Saved on each pause and read by restoreDraft on the next create.
        if (!::from.isInitialized) return
        SwapStore.setDraft(this, JSONObject()
            .put("chain", chain.chainId).put("from", from.id()).put("to", to.id())
            .put("amount", amountText))
    }

    private fun restoreDraft() {
        val d = SwapStore.draft(this)
        // A missing draft or unknown chain falls back to the starting chain id.
        chain = d?.optLong("chain")?.let { SwapChains.byId(it) } ?: SwapChains.byId(8453)!!
        // The sell token falls back to USDC on that chain, then to the native coin.
        from = (d?.optString("from").takeIf { d != null }
            ?.let { SwapUi.byId(this, chain, it) })
            ?: SwapUi.tokens(this, chain).firstOrNull { it.symbol == "USDC" }
            ?: SwapUi.native_(this, chain)
        // A saved buy token equal to the sell token is rejected, so the two sides never start the
        // same.
        to = (d?.optString("to").takeIf { d != null }
            ?.let { SwapUi.byId(this, chain, it) }
            ?.takeIf { it.id() != from.id() })
            ?: SwapUi.defaultTo(this, chain, from)
        amountText = d?.optString("amount") ?: ""
    }

    // ---- lifecycle ----

    override fun onBackPressed() {
        // Returns to an existing HomeActivity instead of stacking a new one, then closes this
        // screen.
        startActivity(Intent(this, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bounce returns before build, so views stay unset. The isInitialized guards in render,
        // renderState, saveDraft and onResume cover this.
        if (LockGuard.bounced(this)) return
        // Hardware sessions never use this screen and leave at once.
        if (Session.isHardware()) return finish()
        // FLAG_SECURE keeps this window out of screenshots and screen recording.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        if (Session.seed == null) {
            startActivity(Intent(this, LaunchActivity::class.java)); return finish()
        }
        DialPlan.warmSimCountry(this)
        // build must come before restoreDraft, and restoreDraft before render, because render
        // reads both the views and the tokens.
        build()
        restoreDraft()
        // A hand-off with a symbol overrides the restored draft.
        intent?.getStringExtra("symbol")?.let { openWith(it, intent.getStringExtra("network")) }
        render()
    }

    // A second hand-off while this screen is open.
    override fun onNewIntent(int: Intent?) {
        // setIntent lets the onResume that follows read this intent's extras.
        super.onNewIntent(int); setIntent(int)
        int?.getStringExtra("symbol")?.let {
            openWith(it, int.getStringExtra("network")); render()
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked again on resume, since a session may change while the screen is paused.
        if (Session.isHardware()) return finish()
        if (!::from.isInitialized) return
        // A reply that arrived while the screen was paused is picked up before the first redraw.
        live.start(); pickUp(); render()
        // Removing any queued tick before posting keeps a single loop running.
        ticking = true; handler.removeCallbacks(tick); handler.post(tick)
        // Sent back here to get a new price.
        intent?.takeIf { it.getBooleanExtra("reprice", false) }?.let {
            // The autoReview extra sets a stored flag, so pickUp opens the review when the new
            // price arrives.
            if (intent?.getBooleanExtra("autoReview", false) == true) {
                intent?.removeExtra("autoReview")
                SwapStore.setRaw(this, "swap_auto_review", true)
            }
            // Extras are removed once handled, so a later resume does not reprice again.
            intent?.removeExtra("reprice")
            SwapStore.clearQuote(this)
            render(); getPrice()
        }
        if (intent?.getBooleanExtra("review", false) == true) {
            intent?.removeExtra("review")
            // Posted so the review opens after this resume finishes, and only for a quote that
            // still matches the selection.
            primary.post {
                if (heldQuote() != null) onPrimary()
            }
            return
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops polling and the clocks, and saves the draft.
        live.stop(); ticking = false; handler.removeCallbacks(tick); saveDraft()
    }

    /** One tick loop. Clocks change in place, structure redraws only when the state moves. */
    private val tick = object : Runnable {
        // Runs once a second on the main looper from onResume until onPause.
        override fun run() {
            if (!ticking) return
            // Errors from the retry step are dropped so the loop keeps running.
            try { EchoRetry.tick(this@SwapActivity) } catch (_: Exception) {}
            pickUp()
            // The structure is rebuilt only when the signature changes; otherwise only the clock
            // labels update.
            if (stateSig() != lastSig) renderState() else tickClocks()
            handler.postDelayed(this, 1000)
        }
    }
}
