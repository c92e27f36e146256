package network.minutes.hardline.ui.swap

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import java.util.concurrent.ConcurrentHashMap
import network.minutes.hardline.R
import network.minutes.hardline.abi.Hex
import network.minutes.hardline.store.CustomTokens
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.swap.SwapPlanner
import network.minutes.hardline.swap.SwapTokens
import network.minutes.hardline.swap.TokenRef
import network.minutes.hardline.swap.UniswapList
import network.minutes.hardline.ui.CoinLogo
import network.minutes.hardline.ui.ConfirmSend
import network.minutes.hardline.ui.Fx
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.TopBar

/** Layout helpers shared across the Swap sheets — dp scale, token rows, status tracker rows. */
object SwapUi {

    /** One swap-able asset: on-wire ref + display metadata + a logo slug. */
    data class Side(
        val ref: TokenRef,
        val symbol: String,
        val name: String,
        val decimals: Int,
        /** [CoinLogo] slug. */
        val logo: String,
        /** Contract address; null for native. */
        val address: String?,
        val trust: Trust = Trust.LISTED
    ) {
        /**
         * This decimal string is the identity that byId and defaultTo compare.
         */
        fun id() = ref.decimal()
        fun planner() = SwapPlanner.Side(ref, symbol, decimals)
    }

    /** Where a token row came from: LISTED is the allowlist, UNISWAP the Uniswap registry,
     *  CUSTOM the user's own added tokens. */
    enum class Trust { LISTED, UNISWAP, CUSTOM }

    // ---------- Per-chain token universe (memoized 5s, same chain) ----------

    /** Native + allowlisted reference tokens + the Uniswap registry + user-added customs
     *  for the swap-able [chain]. Memoized for 5 seconds per chain. */
    private val memo = ConcurrentHashMap<Long, Pair<Long, List<Side>>>()
    fun tokens(c: Context, chain: SwapChains.Chain): List<Side> {
        // The read and the later write are not atomic, so concurrent callers may each build the
        // list. The last write wins and both results are equivalent.
        memo[chain.chainId]?.let { (at, v) ->
            if (System.currentTimeMillis() - at < 5_000) return v
        }
        val v = build(c, chain)
        memo[chain.chainId] = System.currentTimeMillis() to v
        return v
    }
    fun byId(c: Context, chain: SwapChains.Chain, id: String): Side? =
        tokens(c, chain).firstOrNull { it.id() == id }
    private fun build(c: Context, chain: SwapChains.Chain): List<Side> {
        val out = ArrayList<Side>()
        out.add(native_(c, chain))
        val seen = HashSet<String>()
        // The list order is native, then allowlisted, then Uniswap, then custom. The seen set
        // holds lowercased addresses, so a later source never repeats an earlier address.
        SwapTokens.list(1, chain.chainId)?.forEach {
            out.add(Side(TokenRef.Listed(it.index), it.symbol, it.name, it.decimals,
                CoinLogo.forTicker(c, it.symbol, it.logo), it.address))
            seen.add(it.address.lowercase())
        }
        UniswapList.list(c, chain.chainId).forEach { u ->
            if (seen.add(u.address.lowercase()))
                out.add(Side(TokenRef.Custom(Hex.dec(u.address)), u.symbol, u.name,
                    u.decimals, u.logo ?: "tok_${u.symbol.lowercase()}", u.address, Trust.UNISWAP))
        }
        // User-added contracts, skipping any address already present.
        custom(c, chain).forEach { if (seen.add(it.address!!.lowercase())) out.add(it) }
        return out
    }

    /** User-added contracts for this chain (CustomTokens), resolved against the Uniswap registry:
     *  a match upgrades trust to UNISWAP and supplies the logo. */
    fun custom(c: Context, chain: SwapChains.Chain): List<Side> = try {
        CustomTokens.list(c).filter { it.chainId == chain.chainId }.mapNotNull { t ->
            val b = try {
                Hex.dec(t.contract)
            } catch (e: Exception) {
                // A contract that fails to decode or is not 20 bytes is dropped rather than
                // failing the whole list.
                null
            }?.takeIf { it.size == 20 } ?: return@mapNotNull null
            // Only refs that TokenRef.of returns as Custom are kept; any other ref drops the
            // entry.
            val ref = TokenRef.of(b, 1, chain.chainId) as? TokenRef.Custom
                ?: return@mapNotNull null
            val reg = UniswapList.find(c, chain.chainId, t.contract)
            Side(ref, t.symbol, t.name, t.decimals,
                reg?.logo ?: "tok_${t.symbol.lowercase()}", t.contract,
                if (reg != null) Trust.UNISWAP else Trust.CUSTOM)
        }
    } catch (e: Exception) {
        // Any failure reading stored tokens yields no customs rather than breaking the token list.
        emptyList()
    }

    fun native_(c: Context, chain: SwapChains.Chain): Side {
        val sym = chain.nativeSymbol
        val name = when (sym) { "ETH" -> "Ether"; "POL" -> "Polygon"; "AVAX" -> "Avalanche"; else -> sym }
        // Native assets are always given 18 decimals. ETH uses the "eth" logo and other natives
        // use the chain's logo.
        return Side(TokenRef.Native, sym, name, 18, CoinLogo.forTicker(c,
            sym, if (sym == "ETH") "eth" else chain.logo), null)
    }

    /** The first stablecoin found (USDC, then USDB, then USDT) unless it is [from]; otherwise the
     *  first token for a non-native [from], or the first non-native token for a native one. */
    fun defaultTo(c: Context, chain: SwapChains.Chain, from: Side): Side {
        val all = tokens(c, chain)
        val stable = listOf("USDC", "USDB", "USDT")
            .firstNotNullOfOrNull { sym -> all.firstOrNull { it.symbol == sym } }
        if (stable != null && stable.id() != from.id()) return stable
        // tokens() puts native first, so a non-native from defaults to native.
        if (from.ref != TokenRef.Native) return all.first()
        // This throws if the chain has no non-native token.
        return all.first { it.ref != TokenRef.Native }
    }

    /** Current holding of a side (network match + ticker) from the shared holdings source. */
    fun holding(c: Context,
                chain: SwapChains.Chain, s: Side): Holdings.H? = try {
        Holdings.all(c).firstOrNull {
            // Ticker matching ignores case, but the network must equal the chain name exactly. Any
            // lookup failure reads as no holding.
            it.ticker.equals(s.symbol, true) && it.network == chain.name
        }
    } catch (e: Exception) {
        null
    }

    /** Badge slug for a chain's small chip (none on mainnet). */
    private fun chainBadge(chain: SwapChains.Chain): String? = when (chain.chainId) {
        1L -> null; 137L -> "polygon"; 56L -> "bnb"; 8453L -> "base"
        42161L -> "arbitrum"; 10L -> "optimism"; 81457L -> "blast"
        43114L -> "avax"; 59144L -> "linea"; else -> null
    }

    private fun dp(c: Context, v: Int): Int = Tok.dp(c, v)

    /** Token logo + chain chip — the token-only sibling of [coinPair]. */
    fun coin(c: Context, chain: SwapChains.Chain, s: Side, sizeDp: Int = 40): View =
        Kit.coin(c, s.logo, s.symbol, sizeDp,
            CoinLogo.networkBadge(c, s.symbol, chain.name) ?: chainBadge(chain))

    /** Two overlapping token coins: [a] behind, [b] in front on an ink ring. */
    fun coinPair(
        c: Context,
        chain: SwapChains.Chain,
        a: Side,
        b: Side,
        sizeDp: Int = 40
    ): View {
        val root = FrameLayout(c)
        root.addView(
            coin(c, chain, a, sizeDp),
            FrameLayout.LayoutParams(dp(c, sizeDp + 4), dp(c, sizeDp + 4))
        )
        val acc = FrameLayout(c)
        acc.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Tok.INK)
        }
        acc.setPadding(dp(c, 2), dp(c, 2), dp(c, 2), dp(c, 2))
        acc.addView(coin(c, chain, b, sizeDp))
        root.addView(
            acc,
            FrameLayout.LayoutParams(dp(c, sizeDp + 8), dp(c, sizeDp + 8)).apply {
                leftMargin = dp(c, sizeDp - 14)
            }
        )
        // The width matches the front ring's right edge: for 40dp, the offset of 26 plus the 48dp
        // ring gives 74dp. The height is the ring's 48dp.
        root.layoutParams = LinearLayout.LayoutParams(dp(c, sizeDp * 2 - 6), dp(c, sizeDp + 8))
        // The pair is decorative, so accessibility services skip it.
        root.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        return root
    }

    /**
     * Sheet note: INFO renders a muted row with a leading [iconRes] glyph; other levels render
     * a Kit [Banner] (AMBER as caution, anything else as error).
     */
    fun note(
        c: Context,
        text: CharSequence,
        level: SwapPlanner.Level = SwapPlanner.Level.INFO,
        iconRes: Int = R.drawable.ic_info
    ): LinearLayout {
        if (level == SwapPlanner.Level.INFO) {
            // Inline glyph row, not a banner.
            val row = Kit.row(c).apply { gravity = Gravity.TOP }
            row.addView(Kit.icon(c, iconRes, Tok.MUTED, 16), LinearLayout.LayoutParams(
                dp(c, 16), dp(c, 16)).apply { topMargin = dp(c, 2) })
            row.addView(Kit.text(c, text, Tok.Type.BODY_S, Tok.MUTED),
                Kit.weight().apply { leftMargin = dp(c, 10) })
            return row
        }
        val kind = if (level == SwapPlanner.Level.AMBER) Banner.Kind.CAUTION else Banner.Kind.ERROR
        // Text is flattened to a plain string here, so any spans are lost on banner levels.
        val (body, action) = ConfirmSend.split(text.toString())
        return Banner.view(c, kind, title = body, reason = action, sideDp = 0)
    }

    /** Adds [v] to a sheet [body] with 16dp side margins and [topDp] above. */
    fun <T : View> onSheet(body: LinearLayout, v: T, topDp: Int = 12): T {
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dp(body.context, topDp)
        lp.leftMargin = dp(body.context, 16)
        lp.rightMargin = dp(body.context, 16)
        body.addView(v, lp)
        return v
    }

    /** Raised-surface grouped list of rows separated by hairline insets. */
    fun raisedGroup(c: Context, rows: List<View>, inset: Int = 16): LinearLayout {
        val col = Kit.col(c)
        col.background = Kit.rounded(Tok.RAISED, Tok.dpf(c, 16f))
        col.clipToOutline = true
        rows.forEachIndexed { i, row ->
            if (i > 0) col.addView(Kit.insetDivider(c, inset))
            val hp = dp(c, 16)
            val vp = row.paddingTop
            // Rows are mutated: left padding is forced to 16dp and right padding is clamped to
            // between 12 and 16dp, so 24dp becomes 16 and 0 becomes 12.
            row.setPadding(hp, vp, minOf(row.paddingRight, dp(c, 16)).coerceAtLeast(dp(c, 12)),
                row.paddingBottom)
            col.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return col
    }

    /** Segmented control — raised shell, selected segment ON-COLOR (text fill + ink label),
     *  ≥48dp cells. */
    class Segmented(
        c: Context,
        labels: List<String>,
        selected: Int,
        private val onPick: (Int) -> Unit
    ) : LinearLayout(c) {
        private val cells = mutableListOf<TextView>()
        private val seams = mutableListOf<View>()
        var selected = selected
            private set

        init {
            orientation = HORIZONTAL
            background = Kit.rounded(Tok.RAISED, Tok.dpf(c, 16f))
            clipToOutline = true
            labels.forEachIndexed { i, label ->
                if (i > 0) {
                    val seam = View(c).apply { setBackgroundColor(Tok.HAIRLINE) }
                    seams.add(seam)
                    addView(seam, LayoutParams(1, dp(c, 24)).apply { gravity = Gravity.CENTER_VERTICAL })
                }
                val cell = TextView(c).apply {
                    text = label
                    gravity = Gravity.CENTER
                    Tok.style(this, Tok.Type.BODY_L, Tok.TEXT)
                    typeface = Tok.medium
                    // This overrides the size set by the BODY_L style.
                    textSize = 15f
                    isClickable = true
                    isFocusable = true
                    setOnClickListener {
                        Fx.tick(it)
                        pick(i)
                    }
                    minHeight = dp(c, 48)
                }
                cells.add(cell)
                // Zero width with weight 1 gives every cell an equal share.
                addView(cell, LayoutParams(0, dp(c, 48), 1f))
            }
            paint()
        }

        private fun paint() {
            val radius = Tok.dpf(context, 16f)
            cells.forEachIndexed { i, cell ->
                val on = i == selected
                cell.background = if (on) GradientDrawable().apply {
                    setColor(Tok.TEXT)
                    // Round only the OUTER edges of the selected segment — square fill inside.
                    val first = if (i == 0) radius else 0f
                    val last = if (i == cells.size - 1) radius else 0f
                    // GradientDrawable radii run top-left, top-right, bottom-right, bottom-left
                    // with x and y each, so the first cell rounds its left corners and the last
                    // its right.
                    cornerRadii = floatArrayOf(first, first, last, last, last, last, first, first)
                } else null
                cell.setTextColor(if (on) Tok.INK else Tok.TEXT)
                cell.contentDescription = "${cell.text}${if (on) ", selected" else ""}"
            }
            // Hide the seams on either side of the selected cell.
            seams.forEachIndexed { i, seam ->
                seam.visibility = if (i == selected - 1 || i == selected) INVISIBLE else VISIBLE
            }
        }

        /**
         * Repaints without calling onPick, for syncing state without triggering the listener. No
         * range check is made: an out-of-range position just leaves no cell selected.
         */
        fun setSelectedQuiet(position: Int) {
            selected = position
            paint()
        }

        fun pick(position: Int) {
            selected = position
            paint()
            onPick(position)
        }
    }

    /** A Kit sheet field on the shared raised background with radius-16 corners. */
    fun sheetField(c: Context, hint: String, number: Boolean = false, inputType: Int = 1): EditText =
        Kit.field(c, hint, number, inputType).apply {
            background = Kit.rounded(Tok.RAISED, Tok.dpf(c, 16f))
        }

    /** Top bar whose back action calls the activity's back handling. */
    fun topBar(a: Activity, title: String? = null): LinearLayout =
        TopBar.view(a, title) { a.onBackPressed() }

    /** Vertical step tracker in [host]: the first [current] steps are done (check), the next
     *  one is in progress (ring) unless [holdLast], the rest are pending. [subs] adds an
     *  optional muted line under a non-pending step. */
    fun tracker(
        c: Context,
        host: LinearLayout,
        steps: List<String>,
        current: Int,
        subs: List<String?> = emptyList(),
        holdLast: Boolean = false
    ) {
        // Every call rebuilds the host from scratch, so it can be called again whenever current
        // changes.
        host.removeAllViews()
        val BLUE = Tok.CONFIRM
        steps.forEachIndexed { i, label ->
            val done = i + 1 <= current
            // A step is active when i equals current. With 4 steps and current=2, steps 0 and 1
            // are checked, 2 has the ring and 3 is pending. holdLast leaves step 2 pending too.
            val active = i + 1 == current + 1 && !holdLast
            // 0=pending 1=in-progress(ring) 2=done(check)
            val mk = if (done) 2 else if (active) 1 else 0

            val row = Kit.row(c).apply {
                gravity = Gravity.TOP
                minimumHeight = dp(c, 32)
            }
            val mark = FrameLayout(c).apply {
                background = Kit.rounded(
                    if (mk == 2) BLUE else Color.TRANSPARENT, Tok.dpf(c, 4f),
                    (dp(c, 1)).coerceAtLeast(2),
                    when (mk) {
                        2 -> BLUE
                        1 -> Tok.TEXT
                        else -> Tok.STROKE
                    })
            }
            if (mk == 2) {
                mark.addView(Kit.icon(c, R.drawable.ic_check, Tok.INK, 12),
                    FrameLayout.LayoutParams(dp(c, 12), dp(c, 12), Gravity.CENTER))
            } else if (mk == 1) {
                mark.addView(View(c).apply {
                    background = Kit.rounded(
                        Tok.TEXT, Tok.dpf(c, 1.5f)
                    )
                }, FrameLayout.LayoutParams(dp(c, 6), dp(c, 6), Gravity.CENTER))
            }
            row.addView(mark, LinearLayout.LayoutParams(dp(c, 16), dp(c, 16)).apply {
                topMargin = dp(c, 2)
            })

            val col = Kit.col(c)
            col.addView(Kit.text(
                c,
                label,
                Tok.Type.BODY,
                if (mk == 0) Tok.DIM else Tok.TEXT
            ).apply {
                textSize = 15f
                typeface = Tok.medium
            })
            // Blank entries and pending steps get no sub line.
            val sub = subs.getOrNull(i)?.takeIf {
                // Subs are matched to steps by index, and a missing index means no sub line.
                !it.isBlank() && mk != 0
            }
            if (sub != null) col.addView(
                Kit.text(c, sub, Tok.Type.BODY_S, Tok.MUTED, true),
                Kit.matchWrap(3, c)
            )
            row.addView(col, Kit.weight().apply { leftMargin = dp(c, 14) })
            host.addView(row)

            if (i < steps.size - 1) {
                host.addView(View(c).apply {
                    // The connector under step i is blue once step i is done.
                    setBackgroundColor(if (i + 1 <= current) BLUE else Tok.HAIRLINE)
                }, LinearLayout.LayoutParams(dp(c, 2), dp(c, 12)).apply {
                    // The 7dp margin plus half of the 2dp width centres the connector on the 16dp
                    // mark.
                    leftMargin = dp(c, 7)
                    topMargin = dp(c, 2)
                    bottomMargin = dp(c, 2)
                })
            }
        }
    }

    /** Warning block through the Kit [Banner]: [tone] Tok.DANGER maps to [Banner.Kind.ERROR],
     *  Tok.WARN to [Banner.Kind.CAUTION], anything else to [Banner.Kind.INFO]. */
    fun warnBlock(c: Context,
        title: String, body: String, tone: Int
    ): LinearLayout = Banner.view(
        c,
        kind = when (tone) {
            Tok.DANGER -> Banner.Kind.ERROR
            Tok.WARN -> Banner.Kind.CAUTION
            else -> Banner.Kind.INFO
        },
        title = title, reason = body
    )

    /** Short relative age for [seconds] elapsed, at least "1 s ago". */
    fun ago(seconds: Long): String {
        val s = seconds
        return when {
            // Zero or negative elapsed time still shows "1 s ago". Larger values truncate: 59
            // gives "59 s", 60 gives "1 min", 3599 gives "59 min" and 7200 gives "2 h".
            s < 60 -> "${s.coerceAtLeast(1)} s ago"
            s < 3600 -> "${s / 60} min ago"
            else -> "${s / 3600} h ago"
        }
    }

    /** Token amount from base units [v] with [d] decimals: the whole part when it has at least
     *  [sig] digits, else [sig] significant digits rounded down. Trailing zeros are stripped
     *  after flooring; grouping commas are display-only. */
    fun amount(v: BigInteger, d: Int, sig: Int = 6): String {
        if (v.signum() == 0) return "0"
        // The whole part is kept when it already has sig digits, otherwise sig significant digits
        // are kept. With d=6, v=1234567 gives 1.234567 and then "1.23456". With d=18 and a whole
        // part of 123456, the result is "123,456".
        val x = BigDecimal(v).movePointLeft(d)
        val whole = x.setScale(0, RoundingMode.DOWN)
        // A zero whole part always takes the significant-digit path, so 0.000123456789 keeps six
        // digits as 0.000123456 instead of flooring to 0.
        val floored = if (whole.precision() < sig || whole.signum() == 0)
            x.round(MathContext(sig, RoundingMode.DOWN)) else whole
        // toPlainString keeps stripped values like 100 as "100" rather than "1E+2", which group
        // could not split.
        return group(floored.stripTrailingZeros().toPlainString())
    }

    /** Format an already-parsed value. */
    fun amount(v: BigDecimal): String =
        group(v.stripTrailingZeros().toPlainString())

    // Exchange-rate precision (2 dp from 100, 4 from 1, else 6), trailing zeros stripped,
    // 2-dp values padded back to two decimals.
    private fun fmtRate(v: BigDecimal): String {
        val dp = when {
            v >= BigDecimal(100) -> 2
            v >= BigDecimal.ONE -> 4
            else -> 6
        }
        var s = v.setScale(dp, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
        if (dp == 2) {
            // A two-place value is padded back to two decimals: 1234.5 becomes "1,234.50", and 100
            // strips to "100" and becomes "100.00".
            if (s.contains('.') && s.substringAfter('.').length == 1) s += "0"
            else if (!s.contains('.')) s += ".00"
        }
        return group(s)
    }

    /** Rate readout "1 {in} = {rate} {out}", flipped to "1 {out} = {rate} {in}" when the rate
     *  is below 1. [outPerIn] is the pair price as a human decimal string. Empty when
     *  unparseable or non-positive. */
    fun rateLine(inSym: String, outSym: String, outPerIn: String): String {
        val rate = try {
            BigDecimal(outPerIn)
        } catch (e: Exception) {
            return ""
        }
        if (rate.signum() <= 0) return ""
        return if (rate < BigDecimal.ONE) {
            // Dividing with a MathContext avoids the ArithmeticException that an exact quotient
            // like 1/3 would throw. A rate of 0.0005 flips to 2000, shown as "1 out = 2,000.00
            // in".
            val inv = BigDecimal.ONE.divide(rate, MathContext(6, RoundingMode.DOWN))
            "1 $outSym = ${fmtRate(inv)} $inSym"
        } else {
            "1 $inSym = ${fmtRate(rate)} $outSym"
        }
    }

    fun group(plain: String): String {
        val neg = plain.startsWith("-")
        val body = plain.removePrefix("-")
        val dot = body.indexOf('.')
        val intPart = if (dot < 0) body else body.substring(0, dot)
        val frac = if (dot < 0) "" else body.substring(dot)
        val sb = StringBuilder()
        for (i in intPart.indices) {
            // A comma goes before each digit whose distance from the end is a multiple of three,
            // so "1234567.89" becomes "1,234,567.89". The fraction is never grouped.
            if (i > 0 && (intPart.length - i) % 3 == 0) sb.append(',')
            sb.append(intPart[i])
        }
        return (if (neg) "-" else "") + sb + frac
    }
}
