/*
 * Builds a per-coin page from intent extras for ticker, network and an optional name, matches them
 * to a catalog entry, and rebuilds the whole scrolling body in render whenever the page resumes or
 * the live state reports a change. render clears the body and then adds, in order, the balance
 * header, an action row, a card for the XNO ticker, the session's address for the coin and the
 * coin's filtered history. Which tiles appear depends on the send list, the session type and the
 * swap chains. seenAt carries the last shown holding time from one render to the next, so only a
 * newer reading flashes. onCreate must assign body before any render, and live updates run only
 * between onResume and onPause.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.regex.Pattern
import network.minutes.hardline.R
import network.minutes.hardline.hlp.BalanceFrame
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.Session
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.TopBar
import network.minutes.hardline.ui.kit.UiPrefs

// The per-coin asset page: balance header, action tiles, the coin's own
// address and the recent activity that names this coin.

class AssetActivity : Activity() {

    private fun dp(i: Int): Int = Tok.dp(this, i)
    /**
     * Assigned in onCreate before any render can happen, because render only runs once entry is
     * non-null, and it is cleared at the start of every render.
     */
    private lateinit var body: LinearLayout
    /**
     * Stays null when no catalog entry matches; onCreate then finishes, and both render call sites
     * skip a null entry.
     */
    private var entry: ReceiveCatalog.Entry? = null

    // time of the holding last shown; a newer one gets LiveState.landed
    private var seenAt = -1L

    /**
     * Built at construction; the callback reads entry when it fires, so ticks before entry is set
     * do nothing.
     */
    private val live = LiveState(this, history = true, onChange = {
        // re-render on each live tick
        entry?.let { render(it) }
    })

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Returns before any layout, leaving entry null, so the later onResume does not render.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while balances
        // and addresses are shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE)

        val ticker = intent.getStringExtra("coinTicker")
        val network = intent.getStringExtra("coinNetwork")
        val name = intent.getStringExtra("coinName")

        // match on the name too when given, falling back to ticker and
        // network alone
        val cat = ReceiveCatalog.entries(this)
        // For ticker and network matching two entries, a given name picks between them; if no
        // entry has that name, the first ticker and network match is used.
        entry = cat.firstOrNull { it.ticker == ticker && it.network == network &&
            (name == null || it.name == name) }
            ?: cat.firstOrNull { it.ticker == ticker && it.network == network }

        val root = Kit.col(this).apply { setBackgroundColor(Tok.INK) }
        val title = entry?.let { Holdings.identity(this, it).first } ?: ticker
        root.addView(TopBar.view(this, title) { onBackPressed() },
            LinearLayout.LayoutParams(MATCH_PARENT, Tok.dp(this, 56)))

        val scroll = ScrollView(this)
        body = Kit.col(this).apply { setPadding(0, 0, 0, Tok.dp(this@AssetActivity, 32)) }
        scroll.addView(body)
        // Zero height with weight 1 lets the scroll view fill whatever is left below the 56dp bar.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        Edge.fit(this)
        // The layout is set before finishing; with no entry, render is never called.
        if (entry == null) { finish(); return }
    }

    /**
     * Stopping here and restarting in onResume keeps ticks from re-rendering a page that is not
     * visible.
     */
    override fun onPause() { super.onPause(); live.stop() }
    override fun onResume() {
        super.onResume()
        live.start()
        entry?.let { render(it) }
    }

    private fun render(e: ReceiveCatalog.Entry) {
        // Every render starts from an empty body; nothing carries over between passes except
        // seenAt.
        body.removeAllViews()
        val (coinName, glyph, accent) = Holdings.identity(this, e)
        val hold = Holdings.forEntry(this, e)
        val hide = UiPrefs.hideBalances(this)

        // ---- header: glyph, ticker and network, balance line
        val head = Kit.col(this).apply { setPadding(dp(20), dp(8), dp(20), 0) }
        head.addView(Kit.row(this).apply {
            addView(Kit.coin(this@AssetActivity, glyph, e.ticker, 48, accent))
            addView(Kit.text(this@AssetActivity, "${e.ticker} · ${e.network}", Tok.Type.BODY_S,
                Tok.MUTED),
                Kit.weight().apply { leftMargin = dp(12) })
        })
        // The pair holds a wait state and a delay; a positive delay of 2000 schedules a recheck at
        // 2050, just after the call should resolve.
        val hl = LiveState.balanceWait(this, Accounts.key(this, BalanceFrame.assetKey(e)))
        // let the line re-settle from "Reading by call" to a number the moment
        // the call resolves, without waiting for the next tick
        if (hl.second > 0) live.recheckIn(hl.second + 50L)
        val reading = hl.first == LiveState.Wait.READING
        // With seenAt 1000 and hold.at 1200 the figure is fresh; seenAt then becomes 1200, so the
        // next tick with the same reading is not.
        val fresh = seenAt >= 0L && hold != null && hold.at > seenAt
        seenAt = hold?.at ?: 0L

        if (hold != null) {
            // Hiding masks only the figure; the caption line below still shows age and source.
            val fig = Kit.text(this, if (hide) "••••" else "${hold.amount} ${e.ticker}",
                Tok.Type.DISPLAY, Tok.TEXT, true).apply { maxLines = 1 }
            Kit.fitFigure(fig, 40f, 20f)
            head.addView(fig, Kit.matchWrap(12, this))
            // The caption uses the first case that applies: the reading notice, then the estimate
            // line when a read is offered, then the plain freshness text. It is muted while a
            // reading is in progress.
            head.addView(
                Kit.text(this,
                    if (reading) "Reading by call. Last read ${Holdings.ago(hold.at)} ${Holdings.viaWord(hold.via)}"
                    else if (Holdings.offerRead(hold)) "${Holdings.estimateLine(hold)}."
                    else Holdings.freshText(hold),
                    Tok.Type.CAPTION,
                    if (reading) Tok.MUTED else Holdings.freshColor(hold.at)),
                Kit.matchWrap(6, this))
            // Posting waits until the figure has been attached and laid out before running the
            // landed effect.
            if (fresh) fig.post { LiveState.landed(fig) }
            // offer a direct re-read when Holdings suggests one and nothing is
            // resolving right now
            if (!reading && Holdings.offerRead(hold)) {
                // Opens the same screen with the same three extras as the Read balance tile below.
                head.addView(Kit.secondary(this, getString(R.string.b22_read_btn)) {
                    startActivity(Intent(this, BalanceActivity::class.java)
                        .putExtra("coinName", e.name)
                        .putExtra("coinTicker", e.ticker)
                        .putExtra("coinNetwork", e.network))
                }, Kit.matchWrap(12, this))
            }
        } else {
            head.addView(
                Kit.text(this, if (reading) "Reading…" else "Not read yet", Tok.Type.HEADLINE,
                    Tok.MUTED),
                Kit.matchWrap(12, this))
            head.addView(
                Kit.text(this,
                    if (reading) "Your balance reads back on the call, and fills in here when the line calls back."
                    else "Read it by call, or scan it from the website.",
                    Tok.Type.CAPTION, Tok.MUTED),
                Kit.matchWrap(6, this))
        }
        body.addView(head)

        // ---- actions
        val item = SendItem.list(this).firstOrNull {
            // A null item disables Send and leaves out Sync.
            it.symbol == e.ticker && it.network == e.network
        }
        val actions = ArrayList<View>()
        actions += Kit.tile(this, R.drawable.ic_t_send, "Send") {
            startActivity(Intent(this, SendActivity::class.java)
                .putExtra("symbol", e.ticker).putExtra("network", e.network))
        }
            .also { if (item?.live != true) Kit.setTileEnabled(it, false) }
        actions += Kit.tile(this, R.drawable.ic_t_receive, "Receive") {
            startActivity(Intent(this, ReceiveActivity::class.java)
                .putExtra("coinTicker", e.ticker).putExtra("coinNetwork", e.network))
        }
        // Swap only off hardware sessions, and only where SwapChains lists
        // this network
        val hw = Session.isHardware()
        // The network name must equal a SwapChains name exactly.
        if (!hw && SwapChains.ALL.any { it.name == e.network }) {
            actions += Kit.tile(this, R.drawable.ic_swap, "Swap") {
                startActivity(Intent(this, SwapActivity::class.java)
                    .putExtra("symbol", e.ticker).putExtra("network", e.network)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
        }
        actions += Kit.tile(this, R.drawable.ic_call, "Read balance") {
            startActivity(Intent(this, BalanceActivity::class.java)
                .putExtra("coinName", e.name)
                .putExtra("coinTicker", e.ticker)
                .putExtra("coinNetwork", e.network))
        }
        // Sync needs the item's chainId, so it is offered only for NATIVE and ERC20 items.
        if (item != null && (item.kind == SendKind.NATIVE || item.kind == SendKind.ERC20)) {
            actions += Kit.tile(this, R.drawable.ic_sync, "Sync") {
                startActivity(Intent(this, SyncActivity::class.java)
                    .putExtra("chainId", item.chainId)
                    .putExtra("network", item.network)
                    .putExtra("symbol", item.symbol))
            }
        }
        Kit.add(body, Kit.actionRow(this, actions), 20)
            .setPadding(dp(8), 0, dp(8), 0)

        // ---- Nano only: the pending-receive card
        if (e.ticker == "XNO") NanoPending.card(this)?.let {
            Kit.addGroup(body, Kit.groupList(this, listOf(it), 56), 16)
        }

        // ---- this coin's address
        if (Session.isOpen()) {
            // Any failure reading the address becomes an empty string, which hides the section
            // just as "-" does.
            val addr = try { e.addr(this) } catch (_: Exception) { "" }
            if (addr.isNotEmpty() && addr != "-") {
                Kit.add(body, Kit.section(this, "Your ${e.ticker} address")
                    .apply { setPadding(dp(20), dp(4), 0, dp(8)) }, 16)
                Kit.addGroup(body, Kit.groupList(this, listOf(
                    Kit.kvRow(this, Kit.short(addr, 10, 8), "", false,
                        trailingIcon = R.drawable.ic_copy) {
                        Clip.copy(this, "address", addr)
                        Snack.show(this, "${e.ticker} address copied")
                    }.also {
                        // show the address in the mono face, in full text colour
                        (it.getChildAt(0) as TextView).apply {
                            typeface = Tok.mono
                            setTextColor(Tok.TEXT)
                        }
                        // Screen readers hear the full address, while the row shows it shortened
                        // by Kit.short.
                        it.contentDescription = "Copy address $addr"
                    })))
            }
        }

        // ---- this coin's activity: history records whose amount or title
        //      name the ticker as a whole word
        val mine = HistoryUi.records(this).filter { r ->
            val amt = r.optString("amount")
            // The ticker is quoted and both sides are uppercased, so "ETH" matches "0.5 eth" but
            // not "WETH", because there is no word boundary between W and E.
            Pattern.compile("\\b${Pattern.quote(e.ticker.uppercase())}\\b")
                .matcher("$amt ${r.optString("title")}".uppercase()).find()
        }
        Kit.add(body, Kit.text(this, "Activity", Tok.Type.BODY_L)
            .apply { typeface = Tok.semibold; setTextSize(15f); setPadding(dp(20), 0, dp(20), 0) }, 20)
        // The Activity heading stays, and a hint replaces the list.
        if (mine.isEmpty()) {
            val hint = Kit.text(this, "Nothing yet for ${e.ticker}.", Tok.Type.BODY, Tok.MUTED).apply {
                setPadding(dp(20), dp(6), dp(20), 0); gravity = Gravity.START
            }
            body.addView(hint)
        } else {
            // the shared history grouping, capped at 30 records
            for (v in HistoryUi.grouped(this, mine.take(30))) body.addView(v)
        }
    }

}
