package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.math.BigDecimal
import java.math.RoundingMode
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Xrp
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.TxIds
import network.minutes.hardline.hlp.XrpState
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.store.ChainSyncBook
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.hw.HwSendBranches
import network.minutes.hardline.ui.kit.Banner
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.ContextHelp
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.TopBar

/**
 * Send XRP. The account's sequence, fee and last ledger come from a sync (by call or a scanned
 * HLS2 code), which may also carry the balance, the owner count and what the ledger knows of the
 * payee. The payment is signed on this phone or the hardware wallet and sent by placing a call.
 * Started from the send screen with the payee ("to"), the amount in drops ("drops") and, when the
 * payee has one, the destination tag ("dt").
 */
class XrpSendActivity : Activity() {

    private var destAddress = ""
    private var drops = 0L
    private var destTag: Long? = null
    private var reference = 0
    private var placed = false
    private var refused = false
    private var pendingTel: Uri? = null
    private var lineUsed = ""
    private var ownAddrCache = ""
    private var lastState: String? = null
    private var txid: String? = null
    private var sendWait: SendWait? = null

    /** The hardware wallet's address when one is connected, else the seed's; the last one seen when locked. */
    private val ownAddr: String get() {
        val hw = Session.hw
        if (hw != null) ownAddrCache = hw.address(HwChain.XRP, Session.index) ?: ""
        else Session.seed?.let { ownAddrCache = Xrp.address(it, Session.index) }
        return ownAddrCache
    }

    private val live = LiveState(this, { it.startsWith("ff_result_") }) { pickUpCallSync() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LockGuard.bounced(this)) return
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_chain_send)
        Kit.coinTitle(this, TICKER)
        TopBar.install(this)
        Edge.fit(this)
        sendWait = SendWait(this, findViewById(R.id.status), findViewById(R.id.line))
        findViewById<TextView>(R.id.title).text = "Send XRP"
        findViewById<TextView>(R.id.addrlabel).text = "Your XRP address"

        destAddress = intent.getStringExtra("to")?.trim() ?: ""
        drops = intent.getLongExtra("drops", 0L)
        val dt = intent.getStringExtra("dt")?.trim()
        destTag = dt?.let { parseTag(it) }
        // The sheet's button and its dismissal both close the screen: there is no staying without a valid send.
        if (!Session.isOpen() || !plausibleAddress(destAddress) || drops <= 0L || (dt != null && destTag == null)) {
            Sheet.info(this, "This send can't continue",
                "Nothing was sent. Something in this XRP send was missing or not valid. Go back and start the send again.",
                "Go back", Banner.Kind.ERROR) { finish() }
                .onDismiss { finish() }
            refused = true
            return
        }
        findViewById<TextView>(R.id.addr).apply {
            text = ownAddr
            setOnClickListener { Fx.tick(it); Clip.copy(this@XrpSendActivity, "address", ownAddr); Snack.show(this@XrpSendActivity, "Address copied.", Snack.Kind.SUCCESS) }
        }
        // The code a computer shows is scanned here; there is no web page QR for this chain.
        findViewById<View>(R.id.urlqr).visibility = View.GONE
        findViewById<Button>(R.id.scanBtn).setOnClickListener { Fx.tick(it); startActivityForResult(Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), 9) }
        findViewById<TextView>(R.id.callSyncOr).visibility = View.GONE
        findViewById<Button>(R.id.callSyncBtn).setOnClickListener { Fx.tick(it); syncByCall() }
        CallSync.installProgress(this, CODE) { syncByCall() }
        ChainSendUi.finish(this, NETWORK, TICKER, fmt(drops), destAddress, ownAddr, "xrp")
        ContextHelp.attach(this, R.string.ch_chain_t, R.string.ch_chain_b, "sync")
        Fx.stagger(findViewById(R.id.summary), findViewById(R.id.syncNote))
    }

    override fun onBackPressed() { if (sendWait?.interceptLeave() == true) return; super.onBackPressed() }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 15 returns from the role request for calling, 9 from the QR scanner.
        if (requestCode == 15) {
            if (CallSync.afterRole(this)) requestSyncCall()
        } else if (requestCode == 9 && resultCode == RESULT_OK && data != null) {
            data.getStringExtra("qr")?.let { onSyncScanned(it) }
        }
    }

    private fun requestSyncCall() {
        // The payee goes along, so the line can say what the ledger knows of it.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            CallSync.placeRequestCall(this, CODE, ownAddr, TICKER, NETWORK, drops, destAddress)
        } else PermissionGate.request(this, Manifest.permission.CALL_PHONE, 2)
    }

    private fun syncByCall() {
        if (!CallSync.supported(this)) return
        if (CallSync.ensureRoleThenContinue(this) { requestSyncCall() }) return
        requestSyncCall()
    }

    private fun pickUpCallSync() {
        if (refused) return
        // Cleared before it is applied, so each call-sync result is used at most once.
        val p = Prefs.fullFlashResult(this, CODE) ?: return
        Prefs.clearFullFlashResult(this, CODE)
        Snack.show(this, "Synced. Check your send, then place the call.", Snack.Kind.SUCCESS)
        onSyncScanned(p)
    }

    private fun fail(msg: String) {
        findViewById<View>(R.id.theatre).visibility = View.VISIBLE
        ChainSendUi.refuse(this, findViewById(R.id.status), msg)
    }

    /** Checks a sync code against the payee and the reserves, then hands the fee to the fee gate. */
    private fun onSyncScanned(code: String) {
        ChainSendUi.clearRefusal(this)
        val state = XrpState.parse(code)
            ?: return fail("That is not an XRP sync code, so nothing was sent. Sync again by call, or scan the XRP code.")
        if (!XrpState.isForThisWallet(ownAddr, state)) {
            return fail("That code is for a different wallet, so nothing was sent. Sync again with your own address.")
        }
        lastState = code
        ChainSyncBook.noteSync(this, CODE, code, ownAddr, 0L)
        val problem = refusal(state, drops, destTag)
        if (problem != null) {
            when (problem) {
                Refusal.TAG_REQUIRED -> {
                    fail(getString(R.string.b20_tag_req_b, Kit.short(destAddress, 8, 4)))
                    askTag()
                }
                Refusal.DEPOSIT_AUTH -> {
                    fail(getString(R.string.b20_xrp_depauth))
                    ConfirmSend.refusal(this, "This send can't go through", getString(R.string.b20_xrp_depauth))
                }
                Refusal.ACTIVATION -> {
                    val body = getString(R.string.xrp_activation, Kit.short(destAddress, 8, 4), fmt(BASE_RESERVE_DROPS))
                    fail(body)
                    ConfirmSend.refusal(this, getString(R.string.xrp_activation_title, fmt(BASE_RESERVE_DROPS)), body)
                }
                Refusal.OVER_RESERVE -> {
                    val body = getString(R.string.xrp_over_reserve, fmt(ownReserve(state)), fmt(state.feeDrops),
                        fmt(maxSend(state) ?: 0L))
                    fail(body)
                    ConfirmSend.refusal(this, getString(R.string.xrp_over_title), body)
                }
            }
            return
        }
        FeeWarn.gate(this, state.feeDrops, drops, "${fmt(state.feeDrops)} $TICKER") { notes -> review(state, notes) }
    }

    /** The required tag the payment lacks: entered here, it runs the last sync again. */
    private fun askTag() {
        val s = Sheet(this, getString(R.string.b20_tag_req_t))
        s.note(getString(R.string.b20_tag_req_b, Kit.short(destAddress, 8, 4)), Tok.Type.BODY, Tok.MUTED)
        val field = s.padded(Kit.field(this, getString(R.string.xrp_tag_hint), true, InputType.TYPE_CLASS_NUMBER), 16)
        val err = s.error()
        s.foot(Kit.primary(this, getString(R.string.b20_tag_go)) { _ ->
            val tag = parseTag(field.text.toString())
            if (tag == null) { Kit.fieldError(field, err, getString(R.string.xrp_tag_bad)); return@primary }
            destTag = tag
            s.dismiss()
            lastState?.let { onSyncScanned(it) }
        }, 20)
        s.show()
    }

    /** The review: the payee's tag, the fee, and what the reserves mean for this payment. */
    private fun review(state: XrpState.XrpSendState, notes: List<String>) {
        val rows = listOf(
            "SENDING" to "${fmt(drops)} $TICKER",
            "TO" to destAddress,
            getString(R.string.b20_tag_review) to (destTag?.toString() ?: getString(R.string.b20_tag_empty)),
            "NETWORK" to NETWORK,
            "NETWORK FEE" to "${fmt(state.feeDrops)} $TICKER"
        )
        val all = ArrayList(notes)
        if (state.destFlags and FLAG_DISALLOW_XRP != 0) all += getString(R.string.b20_xrp_disallow)
        if (state.destState == DEST_NEW) all += getString(R.string.xrp_activation_warn, fmt(BASE_RESERVE_DROPS))
        val info = listOf(if (state.balanceDrops == null) getString(R.string.xrp_reserve_unknown)
            else getString(R.string.xrp_reserve_note, fmt(ownReserve(state))))
        ConfirmSend.show(this, rows, "Confirm and place call", all, info) { sign(state) }
    }

    /** Signs the payment on this phone or the hardware wallet, then keys it. */
    private fun sign(state: XrpState.XrpSendState) {
        if (Session.isHardware()) {
            val u = try {
                Xrp.unsignedPayment(HwSendBranches.xrpPub(), destAddress, drops, state.feeDrops, state.sequence,
                    state.lastLedgerSeq, destTag)
            } catch (e: Exception) { return fail(getString(R.string.err_prepare)) }
            HwSendBranches.xrp(this, u) { blob -> broadcast(blob) }
            return
        }
        val seed = Session.seed ?: return fail("Hardline locked itself, so nothing was sent. Unlock it and try again.")
        val blob = try {
            Xrp.signPayment(seed, Session.index, destAddress, drops, state.feeDrops, state.sequence,
                state.lastLedgerSeq, destTag)
        } catch (e: Exception) { return fail(getString(R.string.err_sign)) }
        broadcast(blob)
    }

    /** Shows the frame being keyed, then places the call that carries it. */
    private fun broadcast(blobHex: String) {
        val blob = Hlp.hex(blobHex)
        val frame = "*" + Hlp.frame(0, CODE, blob) + "#"
        txid = TxIds.xrp(blob)
        val status = findViewById<TextView>(R.id.status)
        reference = Prefs.counter(this)
        lineUsed = DialPlan.pick(this)
        findViewById<View>(R.id.theatre).visibility = View.VISIBLE
        status.text = "Signed on this phone. Reference $reference."
        findViewById<LineView>(R.id.line).runProgress(1600)
        Fx.ticker(findViewById(R.id.digits), frame.take(48) + "…", 30) {
            pendingTel = Uri.parse("tel:" + Uri.encode("$lineUsed,,$frame", ",*+"))
            status.text = "Placing the call now. The call is the send, so keep it open until you hear the result."
            Handler(Looper.getMainLooper()).postDelayed({ placeIfPermitted() }, 500)
        }
    }

    private fun placeIfPermitted() {
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) place()
        else PermissionGate.request(this, Manifest.permission.CALL_PHONE, 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // 2 is the sync request call, 1 the send call.
        if (requestCode == 2) {
            if (granted) CallSync.placeRequestCall(this, CODE, ownAddr, TICKER, NETWORK, drops, destAddress)
            return
        }
        if (requestCode != 1) return
        if (granted) { place(); return }
        PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
        pendingTel = null
        findViewById<TextView>(R.id.status).text =
            "This send needs calling permission to broadcast. Allow it, then place the send again. Nothing has been sent."
    }

    private fun place() {
        val tel = pendingTel ?: return
        val id = txid ?: return
        Prefs.clearConfirmResult(this)
        armConfirm(id, tel)
        CallGate.dial(this, tel)
        Prefs.bumpCounter(this)
        History.addSend(this, destAddress, "${fmt(drops)} $TICKER", reference, lineUsed, NETWORK, id,
            destTag?.toString())
        placed = true
        sendWait?.placed(tel, id, reference) { d -> armConfirm(id, d) }
    }

    /** The pending confirmation and the redial for the call on [dialed]. */
    private fun armConfirm(id: String, dialed: Uri) {
        Prefs.setPendingConfirm(this, id, NETWORK)
        Prefs.setPendingConfirmScope(this, 0L, "")
        Prefs.setRedial(this, dialed.toString())
    }

    override fun onResume() {
        super.onResume()
        live.start()
        if (placed && pendingTel != null) {
            findViewById<TextView>(R.id.status).text = "Keyed to the line. Reference $reference."
            pendingTel = null
        } else pickUpCallSync()
        sendWait?.onResume()
    }

    override fun onPause() { super.onPause(); live.stop(); sendWait?.onPause() }

    /** Why the ledger would not take this payment, checked before anything is signed. */
    enum class Refusal { TAG_REQUIRED, DEPOSIT_AUTH, ACTIVATION, OVER_RESERVE }

    companion object {
        const val CODE = "12"
        const val TICKER = "XRP"
        const val NETWORK = "XRP Ledger"

        /** The ledger's reserves: one account, and each object it owns. */
        const val BASE_RESERVE_DROPS = 1_000_000L
        const val OWNER_RESERVE_DROPS = 200_000L

        // XrpReserve's destination state and flags.
        const val DEST_NEW = 2
        const val FLAG_REQUIRE_TAG = 1
        const val FLAG_DISALLOW_XRP = 2
        const val FLAG_DEPOSIT_AUTH = 4

        private val ADDR = Regex("^r[1-9A-HJ-NP-Za-km-z]{24,34}$")

        /** A classic r-address whose checksum holds. */
        fun plausibleAddress(addr: String): Boolean = ADDR.matches(addr.trim()) &&
            try { Xrp.accountIdFromAddress(addr.trim()).size == 20 } catch (e: Exception) { false }

        /** "1.5" -> 1,500,000 drops; more than six decimals, a non-number or a value beyond Long throws. */
        fun toDrops(human: String): Long = BigDecimal(human.trim())
            .movePointRight(6).setScale(0, RoundingMode.UNNECESSARY).longValueExact()

        fun fmt(drops: Long): String = BigDecimal(drops).movePointLeft(6).stripTrailingZeros().toPlainString()

        /** A destination tag: a whole number that fits 32 bits, or null. */
        fun parseTag(s: String): Long? = s.trim().toLongOrNull()?.takeIf { it in 0..0xFFFFFFFFL }

        fun ownReserve(s: XrpState.XrpSendState): Long = BASE_RESERVE_DROPS + OWNER_RESERVE_DROPS * (s.ownerCount ?: 0L)

        /** What can be sent above the reserve after the fee; null when the state carries no balance. */
        fun maxSend(s: XrpState.XrpSendState): Long? =
            s.balanceDrops?.let { (it - ownReserve(s) - s.feeDrops).coerceAtLeast(0L) }

        /** The first reason the ledger would refuse this payment, or null when it can go. */
        fun refusal(s: XrpState.XrpSendState, drops: Long, tag: Long?): Refusal? = when {
            s.destFlags and FLAG_REQUIRE_TAG != 0 && tag == null -> Refusal.TAG_REQUIRED
            s.destFlags and FLAG_DEPOSIT_AUTH != 0 -> Refusal.DEPOSIT_AUTH
            s.destState == DEST_NEW && drops < BASE_RESERVE_DROPS -> Refusal.ACTIVATION
            maxSend(s)?.let { drops > it } == true -> Refusal.OVER_RESERVE
            else -> null
        }
    }
}
