package network.minutes.hardline.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import network.minutes.hardline.abi.Hex
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.NeedsSyncException
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.hlp.TopUpCall
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.TopUpStore
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.CallbackGate
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.PinCheck
import network.minutes.hardline.ui.kit.Tok

// Top up by call (TopUpByCall opens it): pay USDC or ETH from this wallet to the line's deposit
// address by one call, then ask the line by a second call (TopUpCall's CC 87 frame) to add it to
// the prepaid credit. The line calls back with 8003: ScreeningService files the result in
// TopUpStore, and this screen shows the credited amount or the refusal.
class TopUpActivity : Activity() {

    private lateinit var content: LinearLayout
    private var net = TopUpCall.NETS.first()
    private var eth = false
    private var amountText = TopUpCall.DEFAULT_USDC
    /** The deposit call was placed (its txid is in TopUpStore) and the credit call not yet. */
    private var paid = false
    private var asked = false
    private val live = LiveState(this, { it.startsWith("topup_") }) { render() }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        if (LockGuard.bounced(this)) return
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        LockGuard.restored(this, b)?.let { s ->
            net = TopUpCall.net(s.getLong("chain")) ?: net
            eth = s.getBoolean("eth"); paid = s.getBoolean("paid"); asked = s.getBoolean("asked")
            amountText = s.getString("amount") ?: amountText
        }
        content = Kit.col(this)
        Page.build(this, "Top up by call").addView(content)
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putLong("chain", net.chainId); out.putBoolean("eth", eth); out.putBoolean("paid", paid)
        out.putBoolean("asked", asked); out.putString("amount", amountText)
    }

    override fun onResume() {
        super.onResume()
        if (!::content.isInitialized) return
        live.start()
        render()
    }

    override fun onPause() { super.onPause(); live.stop() }

    private fun dp(v: Int) = Tok.dp(this, v)
    private fun wide(top: Int) = Kit.matchWrap(top, this).apply { leftMargin = dp(20); rightMargin = dp(20) }

    private fun render() {
        content.removeAllViews()
        val result = TopUpStore.result(this)
        when {
            (paid || asked) && result != null && result.startsWith("C:") -> {
                val cents = result.removePrefix("C:").toIntOrNull() ?: 0
                Kit.addGroup(content, Banner.view(this, Banner.Kind.SUCCESS, "Credit added",
                    "The line added ${TopUpCall.dollars(cents)} to this wallet's prepaid credit."), 12)
                content.addView(Kit.primary(this, "Done") { finish() }, wide(20))
            }
            (paid || asked) && result == "F" -> {
                Kit.addGroup(content, Banner.view(this, Banner.Kind.ERROR, "No credit was added",
                    "The line could not match your payment to a top-up. If it was sent, it is not lost: " +
                        "ask again once it has confirmed, or contact the line with the transaction."), 12)
                content.addView(Kit.secondary(this, "Ask again") { askCredit() }, wide(20))
            }
            asked -> {
                Kit.addGroup(content, Banner.view(this, Banner.Kind.INFO, "Waiting for the line",
                    "The line calls back once it finds your payment. This can take a few minutes."), 12)
                content.addView(Kit.secondary(this, "Ask again") { askCredit() }, wide(20))
            }
            paid -> {
                Page.para(this, content, "Your payment was sent by call. When the line has read it out, " +
                    "ask it to add the payment to your credit.", Tok.TEXT, 12)
                content.addView(Kit.primary(this, "Ask for the credit") { askCredit() }, wide(20))
            }
            else -> form()
        }
    }

    private fun form() {
        Page.para(this, content, "Pay from \$5 to \$500 of USDC, or ETH, to the line's deposit address. " +
            "The line adds it to your prepaid credit. No other device is needed.", topDp = 4)
        val rows = ArrayList<View>()
        rows += Kit.settingsRow(this, null, "Network", net.name) {
            NetworkPicker.show(this, "Network", TopUpCall.NETS.mapNotNull { EvmChains.byId(it.chainId) }, net.chainId) { c ->
                net = TopUpCall.net(c.chainId) ?: net
                if (!net.eth) switch(false)
                render()
            }
        }
        rows += Kit.settingsRow(this, null, "Pay with", if (eth) "ETH" else "USDC") {
            if (net.eth) { switch(!eth); render() }
        }
        Kit.addGroup(content, Kit.groupList(this, rows, 20), 16)
        val field = Kit.field(this, "Amount", inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            .apply { isSingleLine = true; setText(amountText) }
        content.addView(field, wide(12))
        field.addTextChangedListener(ReceivePicker.watch { amountText = it })
        val err = Kit.helper(this)
        content.addView(err, wide(8))
        Page.para(this, content, "To ${Kit.short(TopUpCall.DEPOSIT, 10, 8)} on ${net.name}.", topDp = 8)
        content.addView(Kit.primary(this, "Pay by call") { pay(field, err) }, wide(20))
    }

    private fun switch(toEth: Boolean) {
        eth = toEth
        amountText = TopUpCall.amountAfterSwitch(amountText, eth)
    }

    /** The deposit: a normal signed send of the chosen asset to [TopUpCall.DEPOSIT], by call. */
    private fun pay(field: View, err: android.widget.TextView) {
        val amount = amountText.trim().replace(',', '.').toBigDecimalOrNull()
        val problem = when {
            amount == null || amount.signum() <= 0 -> "Type the amount to pay."
            !eth && !TopUpCall.usdcAmountOk(amount) -> "Top up between \$5.00 and \$500.00 of USDC."
            else -> null
        }
        if (problem != null) { Kit.fieldError(field, err, problem); Fx.reject(field); return }
        val item = try {
            SendItem.list(this).firstOrNull {
                it.chainId == net.chainId && TopUpCall.accepted(net.chainId, it.symbol, it.contract) &&
                    (it.kind == SendKind.NATIVE) == eth
            }
        } catch (_: Exception) { null }
        if (item == null) { Kit.fieldError(field, err, "This wallet can't pay with that asset on ${net.name}."); return }
        PinCheck.beforeSend(this) {
            val built = try {
                item.build(this, TopUpCall.DEPOSIT, amount!!, Prefs.counter(this))
            } catch (e: NeedsSyncException) {
                Kit.fieldError(field, err, "Nothing was signed. ${net.name} needs a quick sync call first (10 cents): " +
                    "read or sync it from its asset page, then come back."); return@beforeSend
            } catch (e: Exception) {
                Kit.fieldError(field, err, Kit.say(e, "Nothing was signed. This amount can't be sent.")); return@beforeSend
            }
            val line = DialPlan.pickBest(this) ?: DialPlan.pick(this)
            val uri = Uri.parse("tel:" + Uri.encode("$line,,${built.frame}", ",*+"))
            val txid = built.txid.orEmpty()
            CallGate.check(this) {
                Prefs.clearConfirmResult(this)
                onTopUpUriResult(this, txid, item, line, uri)
                CallGate.dial(this, uri)
                Prefs.bumpCounter(this)
                History.addSend(this, TopUpCall.DEPOSIT, "${amount.stripTrailingZeros().toPlainString()} ${item.symbol}",
                    Prefs.counter(this), line, item.network, txid.ifEmpty { null }, titleOverride = "Top-up payment")
                paid = true; asked = false
                render()
            }
        }
    }

    /** The deposit is placed: its echo is awaited like any send's, and its txid names the top-up. */
    private fun onTopUpUriResult(a: TopUpActivity, txid: String, item: SendItem, line: String, uri: Uri) {
        if (txid.isNotEmpty()) Prefs.setPendingConfirm(a, txid, item.network)
        // Its nonce is placed, so the inclusion moves the wallet's nonce on, as a send's does.
        item.nonceKey()?.let { key ->
            Prefs.setPendingConfirmScope(a, item.chainId, Session.address ?: Prefs.address(a) ?: "")
            NonceGate.recordPlaced(a, item.chainId, Prefs.raw(a).getLong(key, 0L))
        }
        Prefs.setRedial(a, uri.toString())
        TopUpStore.start(a, txid)
    }

    /** The credit request: the CC 87 frame names the chain, this wallet's address and the number to call back. */
    private fun askCredit() {
        val own = Session.address ?: return
        val frame = TopUpCall.frame(net.chainId, Hex.dec(own), Prefs.flashCallbackNumber(this)) ?: return
        CallbackGate.check(this, CallbackGate.Kind.ANSWER, null) {
            CallGate.check(this) {
                // A fresh window for the answer, still naming the deposit.
                TopUpStore.start(this, TopUpStore.txid(this).orEmpty())
                val line = DialPlan.requestLine(this)
                CallGate.dial(this, Uri.parse("tel:" + Uri.encode("$line,,$frame", ",*+")))
                asked = true
                render()
            }
        }
    }
}
