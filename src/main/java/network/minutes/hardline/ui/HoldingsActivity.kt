/*
 * Builds a scrollable list of the wallet's holdings grouped by network, mixing read holdings from
 * Holdings.all with unread ones from Holdings.unread. onCreate builds the fixed shell once: a top
 * bar, a scroll view and the body column. render empties body and rebuilds the title, the sub-line
 * and one group per network. It runs on every onResume and is also the onChange callback given to
 * LiveState, which is started in onResume and stopped in onPause. Tapping a row opens
 * AssetActivity or BalanceActivity with the holding's identifiers as extras.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView

import network.minutes.hardline.R
import network.minutes.hardline.hlp.HoldingsPlan
import network.minutes.hardline.store.AssetPrefs
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.TopBar
import network.minutes.hardline.ui.kit.UiPrefs

// Holdings hub: every holding grouped by network. A holding the wallet has never read is
// listed as NOT READ instead of being given a figure.
class HoldingsActivity : Activity() {

    private companion object {
        /**
         * Shown in the amount slot instead of amount and ticker when balances are hidden, so the
         * row's width says nothing about the real amount.
         */
        const val MASK = "\u2022\u2022\u2022\u2022"
    }

    /**
     * Assigned in onCreate and cleared and refilled by render, so it must be set before the first
     * render.
     */
    private lateinit var body: LinearLayout
    /**
     * Created with the activity, and every change it reports rebuilds the whole list through
     * render.
     */
    private val live = LiveState(this, onChange = { render() })

    private fun dp(x: Int) = Tok.dp(this, x)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Refuse to render when locked.
        if (LockGuard.bounced(this)) return
        // Redact from the recents thumbnail + block screenshots: this screen shows balances/values.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        val root = Kit.col(this).apply { setBackgroundColor(Tok.INK) }
        root.addView(TopBar.view(this, getString(R.string.v26_holdings_title)) { onBackPressed() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))
        val scroll = ScrollView(this)
        body = Kit.col(this).apply { setPadding(0, 0, 0, dp(32)) }
        scroll.addView(body)
        // A height of 0 with weight 1 lets the scroll view take all the space left under the 56dp
        // top bar.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        Edge.fit(this)
    }

    /**
     * Uses the same "coinTicker" and "coinNetwork" extra keys as openRead, but sends no name or
     * asset key.
     */
    private fun openAsset(t: String, n: String) =
        startActivity(
            Intent(this, AssetActivity::class.java).putExtra("coinTicker", t).putExtra("coinNetwork", n)
        )

    // An unread holding with an entry opens its unread state on BalanceActivity; without an
    // entry it falls back to the asset screen.
    private fun openRead(h: Holdings.U) {
        val entry = h.entry
        if (entry == null) {
            openAsset(h.ticker, h.network)
            return
        }
        // Besides the entry's name, ticker and network, the holding's own key travels as
        // "asset_key".
        startActivity(
            Intent(this, BalanceActivity::class.java)
                .putExtra("coinName", entry.name)
                .putExtra("coinTicker", entry.ticker)
                .putExtra("coinNetwork", entry.network)
                .putExtra("asset_key", h.key)
        )
    }

    private fun render() {
        // render runs many times per visit, so without this each call would append a second copy
        // of every group.
        body.removeAllViews()
        val holdings = Holdings.all(this)
        // Unread holdings: wallet assets not read yet, excluding the ones already listed.
        val unread = Holdings.unread(this, holdings.map { it.key }.toSet())
        val hideBalances = UiPrefs.hideBalances(this)
        val hidden = AssetPrefs.hidden(this)
        // Group by network. Within a group: nonzero balances first, then zero balances,
        // then unread holdings.
        val groups = linkedMapOf<String, MutableList<Any>>()
        val nonzero = holdings.filter { !AssetPrefs.isZero(it.amount) }
        val zero = holdings.filter { AssetPrefs.isZero(it.amount) }
        val orderedRead = nonzero + zero
        // Seeding the map from holdings in their original order fixes the order of the networks
        // before any rows are added. For example, if holdings is [A on X with zero, B on Y
        // nonzero], X still comes before Y even though B sorts first. Networks that have only
        // unread holdings are appended after all others.
        holdings.forEach { groups.getOrPut(it.network) { mutableListOf<Any>() } }
        // getValue finds every key, because the previous loop created a list for each network that
        // has a read holding.
        orderedRead.forEach { groups.getValue(it.network).add(it) }
        unread.forEach { groups.getOrPut(it.network) { mutableListOf<Any>() }.add(it) }

        // Asset and network counts for the title.
        val counts = HoldingsPlan.summary(
            holdings.map { it.network }, unread.map { it.network }
        )

        // counts[0] is the asset count and counts[1] the network count. Each count picks its own
        // plural string, and the two strings are joined by a space.
        val title = if (counts[0] == 0)
            getString(R.string.v26_holdings_none)
        else
            resources.getQuantityString(R.plurals.v26_holdings_assets, counts[0], counts[0]) + " " +
                resources.getQuantityString(R.plurals.v26_holdings_networks, counts[1], counts[1])
        body.addView(
            Kit.text(this, title, Tok.Type.TITLE, Tok.TEXT).apply {
                typeface = Tok.display
                textSize = 24f
                setPadding(dp(20), dp(8), dp(20), 0)
            },
            Kit.matchWrap()
        )
        // The sub-line differs when unread holdings are listed.
        val sub = getString(
            if (unread.isEmpty()) R.string.v26_holdings_sub else R.string.v27_holdings_sub
        )
        Page.para(this, body, sub, topDp = 8)

        groups.forEach { (net, rows) ->
            body.addView(Kit.section(this, net).apply { setPadding(dp(20), dp(22), dp(20), dp(8)) })
            // Rows are typed Any, so the branch is chosen at run time. Only H and U are ever
            // added, and anything else would fail the cast to U.
            val rowViews = rows.map { row: Any ->
                when (row) {
                    is Holdings.H -> {
                        // Hidden assets are still listed here, only tagged with the hidden label
                        // after their kind.
                        val kind = Holdings.kindOf(row.ticker, row.network) +
                            (if (row.key in hidden) " · " + getString(R.string.v26_holdings_hidden) else "")
                        val value = if (hideBalances) MASK else "${row.amount} ${row.ticker}"
                        // Estimated holdings get a short estimate note, and all others get the
                        // time since their last read.
                        val freshness = if (row.via == "estimate")
                            Holdings.estimateShort(row)
                        else
                            getString(R.string.home_last_read, Holdings.ago(row.at))
                        val shown = Kit.assetRow(
                            this, Kit.coin(this, row.logo, row.ticker, 40, row.badge),
                            row.name, kind, value, Tok.TEXT, freshness, Tok.MUTED
                        ) {
                            Fx.tick(it)
                            openAsset(row.ticker, row.network)
                        }
                        // The spoken description uses a dedicated hidden-balance string rather
                        // than MASK, and joins its parts with commas.
                        shown.contentDescription = listOf(
                            row.name,
                            kind,
                            row.network,
                            if (hideBalances) getString(R.string.balance_hidden_desc)
                            else "${row.amount} ${row.ticker}",
                            freshness,
                        ).joinToString(", ")
                        shown
                    }
                    else -> {
                        // Unread holding: the amount slot carries the not-read state, dimmed,
                        // the subtitle the reason; the row opens the read flow.
                        row as Holdings.U
                        val kind = Holdings.kindOf(row.ticker, row.network) +
                            (if (row.key in hidden) " · " + getString(R.string.v26_holdings_hidden) else "")
                        // A readable holding gets the read-by-call text. Otherwise the row shows
                        // its reason, or nothing when why is null.
                        val meta =
                            if (row.readable) getString(R.string.v27_read_by_call) else row.why ?: ""
                        // Unread rows never show an amount, so hideBalances is not consulted, and
                        // the text is drawn in the dim colour.
                        val shown = Kit.assetRow(
                            this, Kit.coin(this, row.logo, row.ticker, 40, row.badge),
                            row.name, kind, getString(R.string.v27_not_read), Tok.DIM,
                            meta, Tok.MUTED
                        ) {
                            Fx.tick(it)
                            openRead(row)
                        }
                        shown.contentDescription = listOf(
                            row.name, kind, row.network, getString(R.string.v27_not_read), meta
                        ).joinToString(", ")
                        shown
                    }
                }
            }
            // All rows of one network go into a single grouped list.
            Kit.addGroup(body, Kit.groupList(this, rowViews), 0)
        }
    }

    override fun onResume() {
        super.onResume()
        // Starting live before rendering means changes reported during this visit trigger another
        // render.
        live.start()
        render()
    }

    override fun onPause() {
        // Stopping live here keeps it from calling render while the activity is paused.
        super.onPause(); live.stop()
    }
}
