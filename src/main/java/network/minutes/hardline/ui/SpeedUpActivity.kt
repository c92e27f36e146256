package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.math.BigDecimal
import network.minutes.hardline.R
import network.minutes.hardline.batch.UtxoOwn
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.RbfBump
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.OwnCoins
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.RbfBook
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Wallets
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.ContextHelp
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Tok

/**
 * Speed up a waiting Bitcoin or Litecoin payment by replace-by-fee. The payment's shape comes
 * from its RbfBook record (inputs, payment, change address, fee and size); the replacement spends
 * the same inputs to the same payee, and the higher fee comes out of the change only (RbfBump
 * checks that before anything is signed). It is signed on this phone and broadcast by a call, like
 * an ordinary send. Started from History with the payment's txid ("txid").
 */
class SpeedUpActivity : Activity() {

    private var rec: RbfBook.Rec? = null
    private var own: UtxoOwn.Own? = null
    private var ready: RbfBump.Plan.Ready? = null
    private var reference = 0
    private var lineUsed = ""
    private var pendingTel: Uri? = null
    private lateinit var body: android.widget.LinearLayout
    private lateinit var status: TextView
    private lateinit var costLine: TextView
    private val rows = ArrayList<Pair<View, Long>>()
    private var sendWait: SendWait? = null

    override fun onBackPressed() {
        sendWait?.let { if (it.interceptLeave()) return }
        super.onBackPressed()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (LockGuard.bounced(this)) return
        body = Page.build(this, getString(R.string.b20_su_title))
        ContextHelp.attach(this, R.string.ch_speedup_t, R.string.ch_speedup_b, "speed-up")
        val txid = intent.getStringExtra("txid") ?: return finish()
        val r = RbfBook.get(this, txid)
        // The first check that fails names the reason; a record that passes them all is kept.
        val refusal = when {
            r == null -> getString(R.string.b20_su_none)
            r.replacedBy != null -> getString(R.string.b20_su_replaced)
            !Session.isOpen() -> getString(R.string.b20_su_unlock)
            // only the wallet and account that sent it may replace it
            Wallets.active(this) != r.walletId || Session.index != r.account -> getString(R.string.b20_su_switch)
            // the phone signs a replacement; a later payment spending its change would be undone
            Session.isHardware() || Session.seed == null || RbfBook.spentByLater(this, r.txid) ->
                getString(R.string.b20_su_cannot)
            else -> null
        }
        if (r == null || refusal != null) {
            Page.para(this, body, refusal ?: getString(R.string.b20_su_cannot), Tok.TEXT, 12)
            return
        }
        rec = r
        own = UtxoOwn.of(r.tag, Session.seed!!, r.account)
        build(r)
    }

    override fun onResume() { super.onResume(); sendWait?.onResume() }

    override fun onPause() { super.onPause(); sendWait?.onPause() }

    private val sym get() = own?.symbol ?: "BTC"

    private fun coins(sats: Long) = BigDecimal(sats).movePointLeft(8).stripTrailingZeros().toPlainString() + " " + sym

    private fun build(r: RbfBook.Rec) {
        val o = r.original
        val (payee, amount) = o.payments.first()
        Page.para(this, body, getString(R.string.b20_su_intro), Tok.MUTED, 4)
        Kit.addGroup(body, Kit.groupList(this, listOf(
            Kit.kvRow(this, "Payment", coins(amount)),
            Kit.kvRow(this, "To", Kit.short(payee, 8, 6), true),
            Kit.kvRow(this, "Network", own?.network ?: ""),
            Kit.kvRow(this, "Fee now", "${coins(o.fee)} · ${o.rate} sat/vB")), 16), 12)

        Page.section(this, body, getString(R.string.b20_su_newfee))
        // The lowest rate that replaces it, the last synced rate when it is higher, and twice the rate paid.
        val synced = OwnCoins.book(this, r.tag, r.ownAddr)?.feeRate?.takeIf { it > o.rate + RbfBump.INCREMENTAL }
        val options = listOfNotNull(
            R.string.b20_su_opt_min to o.rate + RbfBump.INCREMENTAL,
            synced?.let { R.string.b20_su_opt_sync to it },
            R.string.b20_su_opt_twice to maxOf(o.rate * 2, o.rate + 2 * RbfBump.INCREMENTAL),
        )
        for ((label, rate) in options) {
            val row = Kit.settingsRow(this, null, "$rate sat/vB", getString(label), false) { choose(rate) }
            rows.add(row to rate)
        }
        Kit.addGroup(body, Kit.groupList(this, rows.map { it.first }, 16))

        costLine = Kit.text(this, "", Tok.Type.BODY, Tok.MUTED, true)
        costLine.setPadding(Tok.dp(this, 20), Tok.dp(this, 14), Tok.dp(this, 20), 0)
        body.addView(costLine)
        val go = Kit.primary(this, getString(R.string.b20_su_review)) { onAction() }
        body.addView(go, Kit.matchWrap(18, this).apply { leftMargin = Tok.dp(this@SpeedUpActivity, 16); rightMargin = leftMargin })
        body.addView(Kit.text(this, "10 cents from your prepaid credit.", Tok.Type.CAPTION, Tok.MUTED)
            .apply { gravity = Gravity.CENTER }, Kit.matchWrap(8, this))
        status = Kit.text(this, "", Tok.Type.BODY, Tok.MUTED).apply { visibility = View.GONE }
        status.setPadding(Tok.dp(this, 20), 0, Tok.dp(this, 20), 0)
        body.addView(status, Kit.matchWrap(18, this))
        sendWait = SendWait(this, status, null)
        choose(options.first().second)
    }

    /** Plans and signs the replacement at [rate]; only a safe one can be reviewed. */
    private fun choose(rate: Long) {
        val r = rec ?: return
        val me = own ?: return
        rows.forEach { it.first.alpha = if (it.second == rate) 1f else .55f }
        val script = BtcTx.addressToScriptPubKey(me.coin, me.addr)
        val plan = try {
            RbfBump.plan(r.original, rate) { t -> BtcTx.Utxo(t.first, t.second, t.third, script, me.key) }
        } catch (e: Exception) { RbfBump.Plan.Unsafe("signing") }
        ready = plan as? RbfBump.Plan.Ready
        when (plan) {
            is RbfBump.Plan.Ready -> {
                costLine.setCompoundDrawablesRelative(null, null, null, null)
                costLine.setTextColor(Tok.TEXT)
                costLine.text = getString(R.string.b20_su_cost, coins(plan.fee), coins(r.original.fee))
            }
            // the change is all a higher fee may take: too little change, no replacement
            is RbfBump.Plan.NoRoom -> Kit.fieldError(null, costLine, getString(R.string.b20_su_cannot))
            else -> Kit.fieldError(null, costLine, getString(R.string.b20_su_unsafe))
        }
    }

    /** Review: the same payment at the new fee, then the call. */
    private fun onAction() {
        val plan = ready ?: return Fx.reject(costLine)
        val r = rec ?: return
        val wait = sendWait
        // While an earlier call is still held, review runs only after leaving it is settled.
        if (wait != null && wait.holding()) { wait.interceptLeaveThen { onAction() }; return }
        val (payee, amount) = r.original.payments.first()
        ConfirmSend.show(this, listOf(
            "SENDING" to coins(amount),
            "TO" to payee,
            "NETWORK" to (own?.network ?: ""),
            "NEW FEE" to "${coins(plan.fee)} (${plan.rate} sat/vB)",
            "REPLACES" to Kit.short(r.txid, 8, 6),
            "BROADCAST" to "10 cents from prepaid credit",
        ), "Confirm and place call", listOf(ConfirmSend.Note(getString(R.string.b20_su_info), Tok.MUTED))) { broadcast(plan) }
    }

    private fun broadcast(plan: RbfBump.Plan.Ready) {
        val me = own ?: return
        val raw = Hlp.hex(plan.signed.rawHex)
        // One call carries at most 999 bytes.
        if (raw.size > 999) return Kit.fieldError(null, costLine, getString(R.string.b20_su_cannot))
        val frame = "*" + Hlp.frame(0, me.chainCode, raw) + "#"
        reference = Prefs.counter(this)
        lineUsed = DialPlan.pickBest(this) ?: DialPlan.pick(this)
        pendingTel = Uri.parse("tel:" + Uri.encode("$lineUsed,,$frame", ",*+"))
        status.visibility = View.VISIBLE
        status.text = "Signed on this device. Reference $reference. Placing the call."
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) place()
        else PermissionGate.request(this, Manifest.permission.CALL_PHONE, 1)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) {
        if (code != 1) return
        if (res.isNotEmpty() && res[0] == PackageManager.PERMISSION_GRANTED) { place(); return }
        PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
        pendingTel = null
        status.text = "This needs calling permission to broadcast. Nothing has been sent."
    }

    private fun place() {
        val r = rec ?: return
        val plan = ready ?: return
        val me = own ?: return
        val tel = pendingTel ?: return
        CallGate.dial(this, tel)
        Prefs.bumpCounter(this)
        val ref = reference
        val o = r.original
        val (payee, amount) = o.payments.first()
        History.addSend(this, payee, coins(amount), ref, lineUsed, me.network, plan.signed.txid,
            null, null, null, coins(plan.fee))
        // The replacement takes the original's place in the book and can itself be sped up.
        RbfBook.replaced(this, r.txid, r.copy(
            txid = plan.signed.txid, original = o.copy(fee = plan.fee, vbytes = plan.signed.vbytes),
            ref = ref, at = System.currentTimeMillis(), replacedBy = null))
        onBumpUriChosen(r, plan, tel)
        status.text = "Keyed to the line. Reference $ref."
        // A redial on another line records that number instead.
        sendWait?.placed(tel, plan.signed.txid, ref) { d -> onBumpUriChosen(r, plan, d) }
    }

    /** The replacement spends the original's inputs and awaits the line's confirmation on [tel]. */
    private fun onBumpUriChosen(r: RbfBook.Rec, plan: RbfBump.Plan.Ready, tel: Uri) {
        val me = own ?: return
        OwnCoinsUi.armSpent(this, r.tag, r.ownAddr, me.network, plan.signed.txid,
            r.original.inputs.map { it.first to it.second.toLong() }, plan.signed.changeSats, tel)
    }
}
