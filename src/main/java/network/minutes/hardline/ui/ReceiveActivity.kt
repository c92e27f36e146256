package network.minutes.hardline.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.hlp.BalanceFrame
import network.minutes.hardline.hlp.PaymentRequest
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.hlp.ReceiveNotes
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Qr
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

// Receive: one coin's address of the open account, as text and as a QR, and an amount request
// that becomes a payment URI (hlp/PaymentRequest) in a QR of its own. Extras: coinTicker and
// coinNetwork (the asset page), or preselect (a ticker, from Send); else the last coin received.
class ReceiveActivity : Activity() {

    /** What an amount request for a coin needs: the URI's family, the coin's decimals, and for
     *  EVM its chain, and the token contract (or SPL mint) when it isn't the chain's own coin. */
    data class AskInfo(val family: String, val decimals: Int, val chainId: Long?, val token: String?)

    private lateinit var content: LinearLayout
    private var entry: ReceiveCatalog.Entry? = null
    /** The request shown in the address's place: its URI and the line that says what it asks. */
    private var request: Pair<String, String>? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        if (LockGuard.bounced(this)) return
        // The address and its QR stay out of screenshots and the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        content = Kit.col(this)
        Page.build(this, getString(R.string.receive_title)).addView(content)
        val all = ReceiveCatalog.entries(this)
        val ticker = intent.getStringExtra("coinTicker") ?: intent.getStringExtra("preselect")
        val network = intent.getStringExtra("coinNetwork")
        entry = all.firstOrNull { it.ticker == ticker && (network == null || it.network == network) }
            ?: Prefs.lastReceiveKey(this)?.let { k -> all.firstOrNull { BalanceFrame.assetKey(it) == k } }
            ?: all.firstOrNull()
        entry?.let { show(it) }
    }

    private fun dp(v: Int) = Tok.dp(this, v)

    private fun show(e: ReceiveCatalog.Entry) {
        if (e != entry) request = null
        entry = e
        content.removeAllViews()
        val (name, glyph, badge) = Holdings.identity(this, e)
        content.addView(Kit.selector(this, Kit.coin(this, glyph, e.ticker, 40, badge), name, e.network) { pick() },
            Kit.matchWrap(8, this).apply { leftMargin = dp(16); rightMargin = dp(16) })
        val addr = try { e.addr(this) } catch (_: Exception) { "" }
        if (addr.isEmpty() || addr == "-") {
            Page.para(this, content, "This wallet gives no ${e.ticker} address here. A hardware wallet may not hold this network.", topDp = 20)
            return
        }
        // Home's "did it arrive?" nudge reads this.
        Prefs.setLastReceive(this, BalanceFrame.assetKey(e))

        val asked = request
        if (asked != null) {
            // A request replaces the plain address until it is cleared.
            content.addView(qr(asked.first, getString(R.string.rq_qr_desc)), qrParams(24))
            Page.para(this, content, asked.second, Tok.TEXT, 20)
            Page.para(this, content, getString(R.string.rq_note), topDp = 6)
            content.addView(Kit.primary(this, getString(R.string.rq_copy)) {
                Clip.copy(this, "request", asked.first)
                Snack.show(this, getString(R.string.rq_copied))
            }, Kit.matchWrap(20, this).apply { leftMargin = dp(20); rightMargin = dp(20) })
            content.addView(Kit.secondary(this, getString(R.string.rq_clear)) { request = null; show(e) },
                Kit.matchWrap(8, this).apply { leftMargin = dp(20); rightMargin = dp(20) })
            return
        }
        content.addView(qr(addr, getString(R.string.receive_to, e.ticker, e.network)), qrParams(24))
        Page.para(this, content, getString(R.string.receive_to, e.ticker, e.network), topDp = 20)
        val shown = Kit.text(this, Kit.groupedAddress(addr), Tok.Type.MONO).apply {
            setTextIsSelectable(true); contentDescription = addr
        }
        content.addView(shown, Kit.matchWrap(8, this).apply { leftMargin = dp(20); rightMargin = dp(20) })
        content.addView(Kit.primary(this, getString(R.string.copy_address)) {
            Clip.copy(this, "address", addr)
            Snack.show(this, getString(R.string.address_copied))
        }, Kit.matchWrap(20, this).apply { leftMargin = dp(20); rightMargin = dp(20) })
        if (ReceiveNotes.memo(e.ticker, e.network) != ReceiveNotes.Memo.NONE)
            Page.para(this, content, "Your own address takes payments as it is. A memo or tag is only for an exchange's shared address.", topDp = 12)
        // What the line can't carry yet for this coin, until its caps say it can.
        val caps = Prefs.gridCaps(this)
        val note = when {
            ReceiveNotes.receiveOnly(e.ticker, e.network, caps) -> R.string.rx_only_t to R.string.rx_only_b
            ReceiveNotes.tronTokensUnseen(e.ticker, e.network, caps) -> R.string.rx_trx_t to R.string.rx_trx_b
            else -> null
        }
        if (note != null) content.addView(Banner.view(this, Banner.Kind.INFO, getString(note.first), getString(note.second, e.ticker, e.network)),
            Kit.matchWrap(12, this).apply { leftMargin = dp(16); rightMargin = dp(16) })
        val info = askInfo(this, e, addr)
        if (info != null) content.addView(Kit.secondary(this, getString(R.string.rq_title)) { v ->
            onAskClick(this, e, addr, name, info, v)
        }, Kit.matchWrap(8, this).apply { leftMargin = dp(20); rightMargin = dp(20) })
    }

    private fun qr(text: String, desc: String) = ImageView(this).apply {
        setImageBitmap(Qr.bitmap(text, dp(220)))
        setBackgroundResource(R.drawable.qr_card)
        setPadding(dp(10), dp(10), dp(10), dp(10))
        contentDescription = desc
    }

    private fun qrParams(top: Int) = LinearLayout.LayoutParams(dp(240), dp(240)).apply {
        gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(top)
    }

    /** Every coin the wallet receives, with a search box; picking one shows its address. */
    private fun pick() {
        val sheet = Sheet(this, "Choose a coin", true)
        val (box, field) = ReceivePicker.searchField(this, getString(R.string.home_search_hint))
        sheet.panel.addView(box, 2, Kit.matchWrap(4, this).apply { leftMargin = dp(20); rightMargin = dp(20) })
        val list = Kit.col(this)
        sheet.body.addView(list)
        val all = ReceiveCatalog.entries(this)
        fun render(q: String) {
            list.removeAllViews()
            val n = q.trim()
            val rows = all.filter { n.isEmpty() || it.name.contains(n, true) || it.ticker.contains(n, true) || it.network.contains(n, true) }
                .map { e ->
                    val (name, glyph, badge) = Holdings.identity(this, e)
                    Kit.settingsRow(this, null, "$name · ${e.ticker}", e.network, chevron = false) { sheet.dismiss(); show(e) }
                        .apply { addView(Kit.coin(this@ReceiveActivity, glyph, e.ticker, 32, badge), 0) }
                }
            if (rows.isNotEmpty()) Kit.addGroup(list, Kit.groupList(this, rows, 64), 4)
        }
        field.addTextChangedListener(ReceivePicker.watch { render(it) })
        render("")
        sheet.show()
    }

    /** The amount sheet (and an XRP destination tag): a valid request takes the address's place. */
    private fun onAskClick(a: ReceiveActivity, e: ReceiveCatalog.Entry, addr: String, name: String, info: AskInfo, v: View) {
        Fx.tick(v)
        val sheet = Sheet(a, getString(R.string.rq_title))
        sheet.note(getString(R.string.rq_intro, name, e.network), Tok.Type.BODY_S, Tok.MUTED, 0)
        val field = sheet.padded(Kit.field(a, getString(R.string.rq_amount_hint, e.ticker),
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL).apply { isSingleLine = true }, 12)
        val tag = if (info.family != "xrp") null else sheet.padded(Kit.field(a, getString(R.string.rq_tag_hint),
            inputType = InputType.TYPE_CLASS_NUMBER).apply { isSingleLine = true }, 12)
        val err = sheet.error()
        sheet.foot(Kit.primary(a, getString(R.string.rq_make)) {
            val tagText = tag?.text?.toString()?.trim().orEmpty()
            val dt = if (tagText.isEmpty()) null else tagText.toLongOrNull()
            if (tagText.isNotEmpty() && dt == null) { Kit.fieldError(tag, err, getString(R.string.rq_tag_bad)); return@primary }
            val built = request(a, info, addr, field.text.toString(), dt)
            val uri = built.uri ?: run { Kit.fieldError(field, err, built.error); Fx.reject(field); return@primary }
            val amount = PaymentRequest.checkAmount(field.text.toString(), info.decimals).first
            request = uri to when {
                amount == null -> getString(R.string.rq_showing_tag_only, dt.toString())
                dt != null -> getString(R.string.rq_showing_tag, PaymentRequest.plain(amount) + " " + e.ticker, dt.toString())
                else -> getString(R.string.rq_showing, PaymentRequest.plain(amount) + " " + e.ticker)
            }
            sheet.dismiss()
            show(e)
        }, 20)
        sheet.foot(Kit.textButton(a, getString(R.string.cancel), Tok.MUTED) { sheet.dismiss() }, 4, 48)
        sheet.show()
    }

    companion object {
        /** How an entry's amount request is built, or null when its kind of coin takes none. */
        fun askInfo(ctx: Context, e: ReceiveCatalog.Entry, addr: String): AskInfo? {
            val family = ReceiveNotes.familyOf(e.ticker, e.network, addr) ?: return null
            if (!PaymentRequest.supports(family)) return null
            val item = try { SendItem.list(ctx).firstOrNull { it.symbol == e.ticker && it.network == e.network } } catch (_: Exception) { null }
            val decimals = item?.decimals ?: ReceiveNotes.nativeDecimals(family) ?: return null
            val token = when {
                item?.kind == SendKind.SOL_USDC -> ReceiveNotes.SOL_USDC_MINT
                family == "evm" -> item?.contract
                else -> null
            }
            return AskInfo(family, decimals, item?.chainId?.takeIf { family == "evm" && it > 0 }, token)
        }

        /** The request for [amountText] of the coin: a URI, or why there is none. */
        fun request(ctx: Context, info: AskInfo, addr: String, amountText: String, destTag: Long? = null): PaymentRequest.Built {
            val (amount, bad) = PaymentRequest.checkAmount(amountText, info.decimals)
            // A tag alone is a request too; with neither there is nothing to ask for.
            if (bad != null || (amount == null && destTag == null)) return PaymentRequest.Built(null, bad ?: ctx.getString(R.string.rq_need_amount))
            return PaymentRequest.build(PaymentRequest.Ask(info.family, addr, info.decimals, amount, info.chainId, info.token, destTag))
        }
    }
}
