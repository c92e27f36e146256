package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.util.Locale
import network.minutes.hardline.R
import network.minutes.hardline.crypto.BtcCoinSelect
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.hlp.Bch
import network.minutes.hardline.hlp.UtxoState
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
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
 * Send Bitcoin Cash. The wallet's coins come from a sync (by call, a scanned HLS2 code or the
 * coins kept on this phone), the spend is signed on this phone (legacy P2PKH with FORKID) or on
 * the hardware wallet, and the signed frame, compact when it can be, is sent by placing a call.
 * Started from the send screen with the canonical payee ("to") and the amount in satoshis ("sats").
 */
class BchSendActivity : Activity() {

    private var destAddress = ""
    private var amountSats = 0L
    private var reference = 0
    private var placed = false
    private var refused = false
    private var pendingTel: Uri? = null
    private var pendingRawTel: Uri? = null // the raw frame's call, set when a compact frame is dialed
    private var lineUsed = ""
    private var ownAddrCache = ""
    private var fromBook = false
    private var signed: Bch.Signed? = null
    private var sendWait: SendWait? = null

    /** The hardware wallet's address when one is connected, else the seed's; the last one seen when locked. */
    private val ownAddr: String get() {
        if (Session.hw != null) ownAddrCache = BchHw.address() ?: ""
        else Session.seed?.let { ownAddrCache = Bch.address(it, Session.index) }
        return ownAddrCache
    }

    private val live = LiveState(this, { it.startsWith("ff_result_") }) { pickUpCallSync() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LockGuard.bounced(this)) return
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_chain_send)
        Kit.coinTitle(this, Bch.TICKER)
        TopBar.install(this)
        Edge.fit(this)
        sendWait = SendWait(this, findViewById(R.id.status), findViewById(R.id.line))
        findViewById<TextView>(R.id.title).text = "Send Bitcoin Cash"
        findViewById<TextView>(R.id.addrlabel).text = "Your Bitcoin Cash address"
        findViewById<TextView>(R.id.syncdesc).text = getString(R.string.b24_bch_sync_desc)

        destAddress = intent.getStringExtra("to")?.trim() ?: ""
        amountSats = intent.getLongExtra("sats", 0L)
        // The sheet's button and its dismissal both close the screen: there is no staying without a valid send.
        if (!Session.isOpen() || Bch.payeeProblem(destAddress) != null || amountSats < Bch.DUST) {
            Sheet.info(this, "This send can't continue",
                "Nothing was sent. Something in this Bitcoin Cash send was missing or not valid. Go back and start the send again.",
                "Go back", Banner.Kind.ERROR) { finish() }
                .onDismiss { finish() }
            refused = true
            return
        }
        findViewById<TextView>(R.id.addr).apply {
            text = ownAddr
            setOnClickListener { Fx.tick(it); Clip.copy(this@BchSendActivity, "address", ownAddr); Snack.show(this@BchSendActivity, "Address copied.", Snack.Kind.SUCCESS) }
        }
        // The code a computer shows is scanned here; there is no web page QR for this chain.
        findViewById<View>(R.id.urlqr).visibility = View.GONE
        findViewById<Button>(R.id.scanBtn).setOnClickListener { Fx.tick(it); startActivityForResult(Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), 9) }
        findViewById<TextView>(R.id.callSyncOr).visibility = View.GONE
        findViewById<Button>(R.id.callSyncBtn).setOnClickListener { Fx.tick(it); syncByCall() }
        CallSync.installProgress(this, Bch.CODE) { syncByCall() }
        OwnCoinsUi.install(this, Bch.TAG, ownAddr, Bch.TICKER) { p -> fromBook = true; onSyncScanned(p) }
        ChainSendUi.finish(this, Bch.NETWORK, Bch.TICKER, Bch.fmt(amountSats), destAddress, ownAddr, Bch.TAG)
        ContextHelp.attach(this, R.string.ch_chain_t, R.string.ch_chain_b, "sync")
        // A hardware wallet signs BCH as a legacy spend; it says so once here.
        if (Session.isHardware()) Sheet.info(this, getString(R.string.b24_bch_hw_notice_t), getString(R.string.b24_bch_hw_notice_b))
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
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            CallSync.placeRequestCall(this, Bch.CODE, ownAddr, Bch.TICKER, Bch.NETWORK, amountSats)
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
        val p = Prefs.fullFlashResult(this, Bch.CODE) ?: return
        Prefs.clearFullFlashResult(this, Bch.CODE)
        Snack.show(this, "Synced. Check your send, then place the call.", Snack.Kind.SUCCESS)
        onSyncScanned(p)
    }

    private fun fail(msg: String) {
        findViewById<View>(R.id.theatre).visibility = View.VISIBLE
        ChainSendUi.refuse(this, findViewById(R.id.status), msg)
    }

    /** Checks a sync code, signs the send on the phone or the hardware wallet, then asks before the call. */
    private fun onSyncScanned(code: String) {
        ChainSendUi.clearRefusal(this)
        val book = fromBook
        fromBook = false
        val state = Bch.parseHls2(code)
            ?: return fail(getString(R.string.b24_bch_not_code))
        if (!Bch.sameWallet(state.address, ownAddr)) return fail(getString(R.string.b24_bch_other_wallet))
        if (state.coins.isEmpty()) return fail(getString(R.string.b24_bch_empty_t) + " " + getString(R.string.b24_bch_empty_b))
        if (!book) {
            OwnCoinsUi.noteSync(this, Bch.TAG, ownAddr, state.feePerKb,
                state.coins.map { Triple(it.txid, it.vout.toLong(), it.value) })
        }
        // More than this amount plus its fee: say what can be sent.
        if (amountSats > Bch.maxSend(state)) {
            return fail(getString(R.string.b24_bch_short_t) + " " + getString(R.string.b24_bch_short_b, Bch.fmt(Bch.maxSend(state))))
        }
        // The review says when the sync left coins out: more than fit, or token-carrying ones.
        val notes = listOfNotNull(
            getString(R.string.b24_bch_more_b).takeIf { state.more },
            getString(R.string.b24_bch_tokens).takeIf { state.tokensSkipped },
        ).map { ConfirmSend.Note(it, Tok.MUTED) }
        val rows = { fee: Long ->
            listOf(
                "SENDING" to "${Bch.fmt(amountSats)} ${Bch.TICKER}",
                "TO" to destAddress,
                "NETWORK" to Bch.NETWORK,
                "NETWORK FEE" to "${Bch.fmt(fee)} ${Bch.TICKER}"
            )
        }
        if (Session.isHardware()) {
            // The device needs every coin's previous transaction, and pays key-hash and 20-byte script addresses only.
            if (!state.hasPrevTxs) return fail(getString(R.string.b24_bch_hw_prev))
            if (Bch.isP2sh32(destAddress)) return fail(getString(R.string.b24_bch_hw_p2sh32))
            val prevHex = state.coins.associate { it.txid.lowercase(Locale.ROOT) to it.prevHex }
            val err = BchHw.send(this, ownAddr, destAddress, amountSats, state.perByte,
                state.coins.map { Triple(it.txid, it.vout, it.value) },
                { t: String -> prevHex[t.lowercase(Locale.ROOT)] },
                getString(R.string.b24_bch_short_t), rows) { tx, inputs, known, fee ->
                keep(Bch.frames(tx, inputs, fee, known))?.let { broadcast(it) }
            }
            if (err != null) fail(err)
            return
        }
        val seed = Session.seed ?: return fail("Hardline locked itself, so nothing was sent. Unlock it and try again.")
        val key = Bch.privKey(seed, Session.index)
        val ownScript = Bch.p2pkh(Bch.ownPkh(ownAddr) ?: return fail(getString(R.string.err_prepare)))
        val known = state.coins.map { BtcTx.Utxo(it.txid, it.vout, it.value, ownScript, key) }
        val sel = try {
            Bch.select(state, amountSats, ownScript, key)
        } catch (e: BtcCoinSelect.InsufficientFundsException) {
            return fail(getString(R.string.b24_bch_short_t) + " " + getString(R.string.b24_bch_short_b, Bch.fmt(Bch.maxSend(state))))
        } catch (e: Exception) {
            return fail(getString(R.string.err_prepare))
        }
        val s = try {
            Bch.signFitted(key, sel.inputs, destAddress, amountSats, sel.feeSats, ownAddr, state.feePerKb, known)
        } catch (e: Exception) { null } ?: return fail(getString(R.string.b24_bch_short_t))
        // A fee over a tenth of the amount is not signed off here.
        if (UtxoState.feeLooksWrong(Bch.TAG, s.fee, amountSats)) return fail(getString(R.string.b24_bch_fee_bad))
        val frame = keep(s) ?: return
        ConfirmSend.show(this, rows(s.fee), "Confirm and place call", notes) { broadcast(frame) }
    }

    /** Keeps the signed spend; its frame to dial, or null when neither frame fits one call. */
    private fun keep(s: Bch.Signed): String? {
        val frame = s.compactFrame ?: s.rawFrame
        if (frame == null) { fail(getString(R.string.b24_bch_too_big)); return null }
        signed = s
        return frame
    }

    /** Shows the frame being keyed, then places the call that carries it. */
    private fun broadcast(frame: String) {
        val s = signed ?: return
        val status = findViewById<TextView>(R.id.status)
        reference = Prefs.counter(this)
        lineUsed = DialPlan.pick(this)
        findViewById<View>(R.id.theatre).visibility = View.VISIBLE
        status.text = "Signed on this phone. Reference $reference."
        findViewById<LineView>(R.id.line).runProgress(1600)
        Fx.ticker(findViewById(R.id.digits), frame.take(48) + "…", 30) {
            pendingTel = Uri.parse("tel:" + Uri.encode("$lineUsed,,$frame", ",*+"))
            // The raw frame goes along as the fallback only when a compact one is dialed.
            pendingRawTel = s.rawFrame?.takeIf { s.compactFrame != null }?.let { Uri.parse("tel:" + Uri.encode("$lineUsed,,$it", ",*+")) }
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
            if (granted) CallSync.placeRequestCall(this, Bch.CODE, ownAddr, Bch.TICKER, Bch.NETWORK, amountSats)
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
        val s = signed ?: return
        CallGate.dial(this, tel)
        Prefs.bumpCounter(this)
        History.addSend(this, destAddress, "${Bch.fmt(amountSats)} ${Bch.TICKER}", reference, lineUsed,
            Bch.NETWORK, s.txid, null, null, null, "${Bch.fmt(s.fee)} ${Bch.TICKER}")
        placed = true
        val raw = pendingRawTel
        onSignedUriResult(tel, raw, s, tel)
        sendWait?.placed(tel, s.txid, reference, raw) { d -> onSignedUriResult(tel, raw, s, d) }
    }

    /** The spent coins and the pending confirmation for the call on [dialed]; the raw fallback only on the first line. */
    private fun onSignedUriResult(tel: Uri, raw: Uri?, s: Bch.Signed, dialed: Uri) {
        OwnCoinsUi.armOnPlace(this, Bch.TAG, ownAddr, Bch.NETWORK, s.txid, s.inputs, s.tx.changeSats, dialed,
            if (raw != null && dialed == tel) raw else null)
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
}
