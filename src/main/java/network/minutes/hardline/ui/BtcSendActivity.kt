package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.Btc
import network.minutes.hardline.crypto.BtcCoinSelect
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.hlp.FeeCaps
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.SendState
import network.minutes.hardline.hw.HwChain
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
import network.minutes.hardline.ui.kit.TopBar

/**
 * Send Bitcoin (native segwit). The wallet's coins come from a sync (by call, a scanned code or
 * the coins kept on this phone), the transaction is signed on this phone or on the hardware
 * wallet, and the signed frame is sent by placing a call. Started from the send screen with the
 * payee ("to") and the amount in satoshis ("sats").
 */
class BtcSendActivity : Activity() {

    private val CHAIN_CODE = "01"

    private var destAddress = ""
    private var amountSats = 0L
    private var reference = 0
    private var placed = false
    private var refused = false
    private var pendingTel: Uri? = null
    private var pendingRawTel: Uri? = null // full raw frame dial URI, set when a compact frame is dialed
    private var lastTxid: String? = null
    private var lineUsed = ""
    private var ownAddrCache = ""
    private var sendWait: SendWait? = null

    private var lastChange = 0L // own change of the signed tx
    private var lastFeeSats = 0L
    private var lastVbytes = 0 // signed tx vsize, for speed-up
    // True when the sync came from saved coins; such a sync is not noted again.
    private var fromBook = false
    private var lastInputs: List<BtcTx.Utxo>? = null
    // Full raw frame, kept when a compact frame is dialed instead.
    private var lastRawFrame: String? = null

    /** The hardware wallet's address when one is connected, else the seed's; the last one seen when locked. */
    private val ownAddr: String get() {
        val hw = Session.hw
        if (hw != null) ownAddrCache = hw.address(HwChain.BTC, Session.index) ?: ""
        else Session.seed?.let { ownAddrCache = Btc.bitcoin(it, Session.index) }
        return ownAddrCache
    }

    /** A call-sync result stored while the screen is live is picked up at once. */
    private val live = LiveState(this, { it.startsWith("ff_result_") }) { pickUpCallSync() }

    private val syncUrl get() = "https://linkpay.example/sync?a=$ownAddr&chain=bitcoin"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LockGuard.bounced(this)) return
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_btc_send)
        Kit.coinTitle(this, "BTC")
        TopBar.install(this)
        Edge.fit(this)
        sendWait = SendWait(this, findViewById(R.id.status), findViewById(R.id.line))

        destAddress = intent.getStringExtra("to")?.trim() ?: ""
        amountSats = intent.getLongExtra("sats", 0L)
        // The sheet's button and its dismissal both close the screen: there is no staying without a valid send.
        if (!Session.isOpen() || !plausibleAddress(destAddress) || amountSats <= 0) {
            Sheet.info(this, "This send can't continue",
                "Nothing was sent. Something in this Bitcoin send was missing or not valid. Go back and start the send again.",
                "Go back", Banner.Kind.ERROR) { finish() }
                .onDismiss { finish() }
            refused = true
            return
        }

        // QR of the sync URL for this wallet's own address, to open on a computer; without it the rest still works.
        try {
            val m = QRCodeWriter().encode(syncUrl, BarcodeFormat.QR_CODE, 464, 464)
            val bmp = Bitmap.createBitmap(464, 464, Bitmap.Config.RGB_565)
            for (xx in 0 until 464) for (yy in 0 until 464)
                bmp.setPixel(xx, yy, if (m.get(xx, yy)) Color.parseColor("#050505") else Color.WHITE)
            val img = findViewById<ImageView>(R.id.urlqr)
            img.setBackgroundColor(Color.WHITE); img.setPadding(18, 18, 18, 18); img.setImageBitmap(bmp)
        } catch (e: Exception) {}
        findViewById<TextView>(R.id.addr).apply {
            text = ownAddr
            setOnClickListener { Fx.tick(it); Clip.copy(this@BtcSendActivity, "address", ownAddr); Snack.show(this@BtcSendActivity, "Address copied.", Snack.Kind.SUCCESS) }
        }
        findViewById<Button>(R.id.scanBtn).setOnClickListener { Fx.tick(it); startActivityForResult(Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), 9) }
        findViewById<TextView>(R.id.callSyncOr).visibility = View.GONE
        findViewById<Button>(R.id.callSyncBtn).setOnClickListener { Fx.tick(it); syncByCall() }
        CallSync.installProgress(this, CHAIN_CODE) { syncByCall() }
        // Coins kept on this phone go through the same path as a sync.
        OwnCoinsUi.install(this, "btc", ownAddr, "BTC") { p -> fromBook = true; onSyncScanned(p) }

        ChainSendUi.finish(this, "Bitcoin", "BTC", formatBtc(amountSats), destAddress, ownAddr, "btc")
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
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            CallSync.placeRequestCall(this, CHAIN_CODE, ownAddr, "Bitcoin", "Bitcoin", amountSats)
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
        val p = Prefs.fullFlashResult(this, CHAIN_CODE) ?: return
        Prefs.clearFullFlashResult(this, CHAIN_CODE)
        Snack.show(this, "Synced. Check your send, then place the call.", Snack.Kind.SUCCESS)
        onSyncScanned(p)
    }

    /** Checks a sync code, signs the send on the phone or the hardware wallet, then asks before the call. */
    private fun onSyncScanned(code: String) {
        val status = findViewById<TextView>(R.id.status)
        val theatre = findViewById<View>(R.id.theatre)
        ChainSendUi.clearRefusal(this)
        val book = fromBook
        fromBook = false
        // A fee rate over the cap gets its own message instead of the generic one.
        if (SendState.feeRateTooHigh(code)) {
            failSend(theatre, status, "The network fee looks wrong, so nothing was signed. Sync again to get a fresh fee.")
            return
        }
        val state = SendState.parse(code)
        if (state == null) {
            failSend(theatre, status, "That is not a Bitcoin sync code, so nothing was sent. On linkpay.example/sync, choose Bitcoin and scan the code it shows.")
            return
        }
        if (!SendState.isForThisWallet(state)) {
            failSend(theatre, status, "That code is for a different wallet, so nothing was sent. Open linkpay.example/sync with your own address and scan again.")
            return
        }
        if (state.utxos.isEmpty()) {
            failSend(theatre, status, "This wallet has no Bitcoin to spend yet, so nothing was sent. If you were just paid, wait for it to arrive, then sync again.")
            return
        }
        if (!book) {
            OwnCoinsUi.noteSync(this, "btc", ownAddr, state.feeRate,
                state.utxos.map { Triple(it.txid, it.vout.toLong(), it.valueSats) })
        }
        val notEnough = "Not enough Bitcoin for this amount plus the network fee, so nothing was sent. Go back and lower the amount a little."
        val rows = { fee: Long ->
            listOf(
                "SENDING" to "${formatBtc(amountSats)} BTC",
                "TO" to destAddress,
                "NETWORK" to "Bitcoin",
                "NETWORK FEE" to "${formatBtc(fee)} BTC"
            )
        }
        if (Session.isHardware()) {
            val prevHex = state.utxos.associate { it.txid.lowercase(Locale.ROOT) to it.prevTxHex }
            // The same nSequence as the phone path: replaceable, so a speed-up can follow.
            val err = HwSendBranches.utxoSend(this, HwChain.BTC, BtcTx.Coin.BITCOIN, ownAddr, destAddress, amountSats,
                state.feeRate, state.utxos.map { Triple(it.txid, it.vout, it.valueSats) },
                { t: String -> prevHex[t.lowercase(Locale.ROOT)] }, false, 4294967293L, notEnough, rows,
                { p: HwSendBranches.UtxoPick -> onUtxoPicked(theatre, status, p) })
            if (err != null) failSend(theatre, status, err)
            return
        }
        val seed = Session.seed
        if (seed == null) {
            failSend(theatre, status, "Hardline locked itself, so nothing was sent. Unlock it and try again.")
            return
        }
        // m/84'/0'/0'/0/index
        val key = Bip32.derivePath(seed,
            longArrayOf(2147483732L, 2147483648L, 2147483648L, 0L, Session.index)).key
        val script = BtcTx.addressToScriptPubKey(BtcTx.Coin.BITCOIN, ownAddr)
        val utxos = state.utxos.map { BtcTx.Utxo(it.txid, it.vout, it.valueSats, script, key) }
        val selection = try {
            BtcCoinSelect.select(utxos, amountSats, state.feeRate)
        } catch (e: BtcCoinSelect.InsufficientFundsException) {
            failSend(theatre, status, notEnough)
            return
        } catch (e: Exception) {
            failSend(theatre, status, getString(R.string.err_prepare))
            return
        }
        // Checked on the fee that would be paid, before anything is signed.
        if (!FeeCaps.btcFeeOk(selection.feeSats)) {
            failSend(theatre, status, "The network fee looks wrong, so nothing was signed. Sync again to get a fresh fee.")
            return
        }
        val tx = try {
            BtcTx.buildAndSign(BtcTx.Coin.BITCOIN, selection.inputs, destAddress, amountSats, selection.feeSats, ownAddr,
                sequence = 4294967293L)
        } catch (e: Exception) {
            failSend(theatre, status, getString(R.string.err_sign))
            return
        }
        if (!keep(theatre, status, tx, selection.inputs, utxos, selection.feeSats)) return
        val frame = lastFrame
        FeeWarn.gate(this, selection.feeSats, amountSats, "${formatBtc(selection.feeSats)} BTC") { notes ->
            ConfirmSend.show(this, rows(selection.feeSats), "Confirm and place call", notes) { broadcast(frame) }
        }
    }

    private var lastFrame = ""

    /** Keeps a signed spend for the call (the compact frame when one can be built); false when it is too big for one call. */
    private fun keep(theatre: View, status: TextView, tx: BtcTx.SignedTx, inputs: List<BtcTx.Utxo>, known: List<BtcTx.Utxo>, fee: Long): Boolean {
        val raw = Hlp.hex(tx.rawHex)
        if (raw.size > 999) {
            failSend(theatre, status, "This send needs too many separate coins to broadcast over one call. Receive fewer, larger amounts, or send a smaller value.")
            return false
        }
        lastTxid = tx.txid; lastInputs = inputs; lastChange = tx.changeSats; lastVbytes = tx.vbytes; lastFeeSats = fee
        val full = "*" + Hlp.frame(0, CHAIN_CODE, raw) + "#"
        val compact = OwnCoinsUi.compactFrame(BtcTx.Coin.BITCOIN, tx, inputs, known, fee)
        lastRawFrame = full.takeIf { compact != null }
        lastFrame = compact ?: full
        return true
    }

    private fun failSend(theatre: View, status: TextView, msg: String) {
        theatre.visibility = View.VISIBLE
        ChainSendUi.refuse(this, status, msg)
    }

    /** The hardware wallet signed (after its own review): keep it and place the call. */
    private fun onUtxoPicked(theatre: View, status: TextView, p: HwSendBranches.UtxoPick) {
        if (keep(theatre, status, p.signed, p.inputs, p.candidates, p.fee)) broadcast(lastFrame)
    }

    /** Shows the frame being keyed, then places the call that carries it. */
    private fun broadcast(rawFrame: String) {
        val theatre = findViewById<View>(R.id.theatre)
        val digits = findViewById<TextView>(R.id.digits)
        val status = findViewById<TextView>(R.id.status)
        val line = findViewById<LineView>(R.id.line)
        reference = Prefs.counter(this)
        lineUsed = DialPlan.pick(this)
        theatre.visibility = View.VISIBLE
        Fx.stagger(theatre)
        status.text = "Signed on this phone. Reference $reference."
        line.runProgress(1600)
        Fx.ticker(digits, rawFrame.take(48) + "…", 30) {
            // The commas make the dialer pause after the line answers, before it keys the frame.
            pendingTel = Uri.parse("tel:" + Uri.encode("$lineUsed,,$rawFrame", ",*+"))
            pendingRawTel = lastRawFrame?.let { Uri.parse("tel:" + Uri.encode("$lineUsed,,$it", ",*+")) }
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
            if (granted) CallSync.placeRequestCall(this, CHAIN_CODE, ownAddr, "Bitcoin", "Bitcoin", amountSats)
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
        // Cleared when the permission is refused, so a later grant cannot dial a stale frame.
        val tel = pendingTel ?: return
        CallGate.dial(this, tel)
        // The reference is only advanced once dialed.
        Prefs.bumpCounter(this)
        History.addSend(this, destAddress, "${formatBtc(amountSats)} BTC", reference, lineUsed,
            "Bitcoin", lastTxid,
            null, null, null, if (lastFeeSats > 0) "${formatBtc(lastFeeSats)} BTC" else null)
        placed = true
        OwnCoinsUi.recordForSpeedUp(this, "btc", ownAddr, lastTxid, lastInputs, destAddress,
            amountSats, lastChange, lastVbytes, reference)
        OwnCoinsUi.armOnPlace(this, "btc", ownAddr, "Bitcoin", lastTxid, lastInputs, lastChange, tel, pendingRawTel)
        // Copies of this send, so a redial attaches its txid and inputs even after a new sync.
        val txid = lastTxid
        val inputs = lastInputs
        val change = lastChange
        val addr = ownAddr
        val rawTel = pendingRawTel
        sendWait?.placed(tel, txid, reference, rawTel) { d ->
            OwnCoinsUi.armOnPlace(this, "btc", addr, "Bitcoin", txid, inputs, change, d,
                if (rawTel != null && d == tel) rawTel else null)
        }
    }

    override fun onResume() {
        super.onResume()
        live.start()
        // The first resume after a placed send shows the keyed status; later ones pick up call syncs.
        if (placed && pendingTel != null) {
            findViewById<TextView>(R.id.status).text = "Keyed to the line. Reference $reference."
            pendingTel = null
        } else pickUpCallSync()
        sendWait?.onResume()
    }

    override fun onPause() { super.onPause(); live.stop(); sendWait?.onPause() }

    companion object {
        /** True when the address parses to a Bitcoin output script (bc1…, 1… or 3…). */
        fun plausibleAddress(addr: String): Boolean =
            try { BtcTx.addressToScriptPubKey(BtcTx.Coin.BITCOIN, addr.trim()); true } catch (e: Exception) { false }

        /** 150000000 gives "1.5". */
        fun formatBtc(sats: Long): String = BigDecimal(sats).movePointLeft(8).stripTrailingZeros().toPlainString()

        /** "1.5" gives 150000000; more than eight decimals or text that is not a number throws. */
        fun toSats(amount: String): Long =
            BigDecimal(amount.trim()).movePointRight(8).setScale(0, RoundingMode.UNNECESSARY).longValueExact()
    }
}
