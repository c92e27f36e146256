/*
 * Sends Litecoin from this wallet, from a destination and satoshi amount passed in the intent, by
 * placing a phone call whose dial string carries the signed transaction. Spendable coins arrive as
 * a sync code from a scanned QR, a call-based sync picked up from Prefs, or saved coins, and every
 * route ends in onSyncScanned. That method checks the code and signs, either on the phone with a
 * seed-derived key and coin selection or through the hardware wallet branch. It then hands a full
 * or compact frame to broadcast. broadcast builds the tel URIs and place dials them, reading the
 * last* fields written during signing, so signing must come before any dialing.
 */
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
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.UtxoState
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

class LitecoinSendActivity : Activity() {

    /**
     * Key shared by the call-sync result in Prefs, the CallSync progress view, the sync request
     * call and the chain field of every broadcast frame.
     */
    private val CHAIN_CODE = "13"

    private var destAddress = ""
    private var amountSats = 0L
    /**
     * Read from the Prefs counter in broadcast but bumped only in place, so a send that is never
     * dialed leaves the number free for the next attempt.
     */
    private var reference = 0
    /**
     * Set only after a successful dial; onResume uses it with pendingTel to show the keyed message
     * once.
     */
    private var placed = false
    /**
     * Set when onCreate refuses the send, so pickUpCallSync ignores any later sync result for this
     * screen.
     */
    private var refused = false
    /**
     * Dial URI built after the ticker finishes; place does nothing while it is null, and a
     * permission denial clears it.
     */
    private var pendingTel: Uri? = null
    private var lastTxid: String? = null
    private var lineUsed = ""
    private var ownAddrCache = ""

    /**
     * Re-derived on every read from the hardware wallet or the seed at Session.index. A hardware
     * wallet that returns null gives an empty address. With neither hardware nor seed, the last
     * cached value is returned, so reads after the session closes still see the earlier address.
     */
    private val ownAddr: String get() {
        val hw = Session.hw
        if (hw != null) {
            ownAddrCache = hw.address(HwChain.LTC, Session.index) ?: ""
        } else {
            val seed = Session.seed
            if (seed != null) ownAddrCache = Btc.litecoin(seed, Session.index)
        }
        return ownAddrCache
    }

    /**
     * pickUpCallSync runs when LiveState passes a name starting with ff_result_, and this only
     * happens between live.start in onResume and live.stop in onPause.
     */
    private val live = LiveState(this, { it.startsWith("ff_result_") }) { pickUpCallSync() }

    /**
     * A getter, so it embeds whatever ownAddr returns at the moment it is read; onCreate reads it
     * once for the QR.
     */
    private val syncUrl get() = "https://linkpay.example/sync?a=$ownAddr&chain=litecoin"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When bounced, onCreate stops before any view or field is set up, which is why sendWait
        // is used null-safely everywhere.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps the screen out of screenshots and the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_chain_send)
        Kit.coinTitle(this, "LTC")
        TopBar.install(this)
        Edge.fit(this)
        val status = findViewById<TextView>(R.id.status)
        val line = findViewById<LineView>(R.id.line)
        sendWait = SendWait(this, status, line)

        findViewById<TextView>(R.id.title).text = "Send Litecoin"
        findViewById<TextView>(R.id.addrlabel).text = "Your Litecoin address"
        findViewById<TextView>(R.id.syncdesc).text =
            "This send needs live Litecoin state. On a computer, open linkpay.example/sync, enter YOUR Litecoin address (shown below), and scan the code it shows back. Your keys never leave this phone."

        // A missing "sats" extra reads as 0, and a missing "to" as an empty string. Either one
        // fails the check below and refuses the send.
        destAddress = intent.getStringExtra("to")?.trim() ?: ""
        amountSats = intent.getLongExtra("sats", 0L)
        if (!Session.isOpen() || !plausibleAddress(destAddress) || amountSats <= 0) {
            // Both the button and a dismissal finish the activity, so the refused screen cannot
            // stay open.
            Sheet.info(this, "This send can't continue",
                "Nothing was sent. Something in this Litecoin send was missing or not valid. Go back and start the send again.",
                "Go back", Banner.Kind.ERROR) { finish() }
                .onDismiss { finish() }
            refused = true
            return
        }

        // For example, 150000000 sats shows as "1.5 LTC" beside the shortened destination.
        findViewById<TextView>(R.id.summary).text =
            "${formatLtc(amountSats)} LTC   →   ${shorten(destAddress)}"

        // QR of the sync URL for this wallet's own address, to open on a computer.
        try {
            // Each module of the 464 by 464 matrix is copied pixel by pixel into an RGB_565
            // bitmap. Any encoding error is swallowed, leaving the image empty while the rest of
            // the screen still works.
            val m = QRCodeWriter().encode(syncUrl, BarcodeFormat.QR_CODE, 464, 464)
            val bmp = Bitmap.createBitmap(464, 464, Bitmap.Config.RGB_565)
            for (xx in 0 until 464) for (yy in 0 until 464)
                bmp.setPixel(xx, yy, if (m.get(xx, yy)) Color.parseColor("#050505") else Color.WHITE)
            val img = findViewById<ImageView>(R.id.urlqr)
            img.setBackgroundColor(Color.WHITE); img.setPadding(18, 18, 18, 18); img.setImageBitmap(bmp)
        } catch (e: Exception) {}
        findViewById<TextView>(R.id.addr).apply {
            text = ownAddr
            // ownAddr is read again at click time, so the copied text is the address as it is when
            // tapped.
            setOnClickListener { Fx.tick(it); Clip.copy(this@LitecoinSendActivity, "address", ownAddr); Snack.show(this@LitecoinSendActivity, "Address copied.", Snack.Kind.SUCCESS) }
        }
        // Request code 9 is the one onActivityResult treats as a scanned sync code.
        findViewById<Button>(R.id.scanBtn).setOnClickListener { Fx.tick(it); startActivityForResult(Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), 9) }
        findViewById<TextView>(R.id.callSyncOr).visibility = View.GONE
        findViewById<Button>(R.id.callSyncBtn).apply {
            visibility = View.VISIBLE
            setOnClickListener { Fx.tick(it); syncByCall() }
        }
        CallSync.installProgress(this, CHAIN_CODE) { syncByCall() }
        // Saved coins for this address go through the same sync path.
        OwnCoinsUi.install(this, "ltc", ownAddr, "LTC") { p -> fromBook = true; onSyncScanned(p) }

        ChainSendUi.finish(this, "Litecoin", "LTC", formatLtc(amountSats), destAddress, ownAddr, "ltc")
        ContextHelp.attach(this, R.string.ch_chain_t, R.string.ch_chain_b, "sync")

        // Falls back to the QR image when the layout has no syncNote view.
        Fx.stagger(findViewById(R.id.summary), findViewById(R.id.syncNote) ?: findViewById(R.id.urlqr))
    }

    private var sendWait: SendWait? = null

    /**
     * SendWait may veto leaving; only when it does not is the normal back behavior run.
     */
    override fun onBackPressed() { if (sendWait?.interceptLeave() == true) return; super.onBackPressed() }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 15 continues to requestSyncCall only when CallSync.afterRole returns true; the
        // result code is not looked at.
        if (requestCode == 15) {
            if (CallSync.afterRole(this)) requestSyncCall()
        } else if (requestCode == 9 && resultCode == RESULT_OK && data != null) {
            // A scanned code takes the same path as saved coins and call syncs. fromBook is
            // already false, so this sync is noted.
            data.getStringExtra("qr")?.let { onSyncScanned(it) }
        }
    }

    // Asks for the sync by phone call; the result is applied in pickUpCallSync.
    private fun requestSyncCall() {
        // Without the permission, request code 2 is used, and its grant calls placeRequestCall
        // directly instead of coming back here.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            CallSync.placeRequestCall(this, CHAIN_CODE, ownAddr, "Litecoin", "Litecoin", amountSats)
        } else PermissionGate.request(this, Manifest.permission.CALL_PHONE, 2)
    }
    private fun syncByCall() {
        // On unsupported devices nothing happens. When ensureRoleThenContinue returns true it has
        // taken over and continues through the lambda, so requestSyncCall is not called twice.
        if (!CallSync.supported(this)) return
        if (CallSync.ensureRoleThenContinue(this) { requestSyncCall() }) return
        requestSyncCall()
    }
    private fun pickUpCallSync() {
        if (refused) return
        // The stored result is cleared before it is applied, so a later onResume or LiveState
        // event cannot apply the same code twice.
        val p = Prefs.fullFlashResult(this, CHAIN_CODE) ?: return
        Prefs.clearFullFlashResult(this, CHAIN_CODE)
        Snack.show(this, "Synced. Check your send, then place the call.", Snack.Kind.SUCCESS)
        onSyncScanned(p)
    }

    /**
     * The last* fields are written by both signing paths and read by place for history, speed-up
     * and arming.
     */
    private var lastChange = 0L // own change of the signed tx
    private var lastFeeSats = 0L
    private var lastVbytes = 0 // signed tx vsize, for speed-up
    // True when the sync came from saved coins; such a sync is not noted again.
    private var fromBook = false
    private var lastInputs: List<BtcTx.Utxo>? = null
    // Full raw frame, kept when a compact frame is dialed instead.
    private var lastRawFrame: String? = null

    // Checks a sync code, signs the send on the phone or the hardware wallet,
    // then asks for confirmation before the call.
    private fun onSyncScanned(code: String) {
        val status = findViewById<TextView>(R.id.status)
        val theatre = findViewById<View>(R.id.theatre)
        // The flag is copied and reset first, so a failure below cannot leave it set for the next
        // scan.
        val book = fromBook
        fromBook = false
        val state = UtxoState.parse("ltc", code)
        // Only an unparsed code is tested for a too-high fee rate; any other unparsed code gets
        // the generic not-a-sync-code message.
        if (state == null && UtxoState.feeRateTooHigh("ltc", code)) {
            failSend(theatre, status, "The network fee looks wrong, so nothing was signed. Sync again to get a fresh fee.")
            return
        }
        if (state == null) {
            failSend(theatre, status, "That is not a Litecoin sync code, so nothing was sent. On linkpay.example/sync, choose Litecoin and scan the code it shows.")
            return
        }
        // The wallet match is checked before anything is noted or signed.
        if (!UtxoState.isForThisWallet(ownAddr, state)) {
            failSend(theatre, status, "That code is for a different wallet, so nothing was sent. Open linkpay.example/sync with your own address (under Other ways) and scan again.")
            return
        }
        if (state.utxos.isEmpty()) {
            failSend(theatre, status, "This wallet has no Litecoin to spend yet, so nothing was sent. If you were just paid, wait for it to arrive, then sync again.")
            return
        }
        if (!book) {
            // Only fresh syncs are saved, with the fee rate and each coin as a (txid, vout, value)
            // triple.
            OwnCoinsUi.noteSync(this, "ltc", ownAddr, state.feeRate,
                state.utxos.map { Triple(it.txid, it.vout.toLong(), it.valueSats) })
        }
        if (Session.isHardware()) {
            // Previous-transaction hex is keyed by lowercased txid, so the lookup the hardware
            // branch makes ignores case.
            val prevHex = state.utxos.associate { it.txid.lowercase(Locale.ROOT) to it.prevHex }
            // HwSendBranches selects and signs. It returns an error message, or null when it
            // continues through onUtxoPicked, which broadcasts without the ConfirmSend sheet used
            // on the phone path. The confirmation rows are passed as a function of the fee it
            // chooses.
            val err = HwSendBranches.utxoSend(this, HwChain.LTC, BtcTx.Coin.LITECOIN, ownAddr, destAddress, amountSats,
                state.feeRate, state.utxos.map { Triple(it.txid, it.vout, it.valueSats) },
                { t: String -> prevHex[t.lowercase(Locale.ROOT)] }, false, 4294967293L,
                "Not enough Litecoin for this amount plus the network fee, so nothing was sent. Go back and lower the amount a little.",
                { fee: Long ->
                    listOf(
                        "SENDING" to "${formatLtc(amountSats)} LTC",
                        "TO" to destAddress,
                        "NETWORK" to "Litecoin",
                        "NETWORK FEE" to "${formatLtc(fee)} LTC"
                    )
                },
                { p: HwSendBranches.UtxoPick -> onUtxoPicked(theatre, status, p) })
            if (err != null) failSend(theatre, status, err)
            return
        }
        val seed = Session.seed
        if (seed == null) {
            failSend(theatre, status, "LINKPAY locked itself, so nothing was sent. Unlock it and try again.")
            return
        }
        // m/84'/2'/0'/0/index
        val key = Bip32.derivePath(seed,
            longArrayOf(2147483732L, 2147483650L, 2147483648L, 0L, Session.index.toLong())).key
        // Every coin gets the same script and key, because isForThisWallet has already tied the
        // sync to ownAddr.
        val script = BtcTx.addressToScriptPubKey(BtcTx.Coin.LITECOIN, ownAddr)
        val utxos = state.utxos.map { BtcTx.Utxo(it.txid, it.vout, it.valueSats, script, key) }
        // A shortfall gets its own message, and any other selection error gets the generic prepare
        // message.
        val selection = try {
            BtcCoinSelect.select(utxos, amountSats, state.feeRate)
        } catch (e: BtcCoinSelect.InsufficientFundsException) {
            failSend(theatre, status, "Not enough Litecoin for this amount plus the network fee, so nothing was sent. Go back and lower the amount a little.")
            return
        } catch (e: Exception) {
            failSend(theatre, status, getString(R.string.err_prepare))
            return
        }
        // The fee is judged against the amount after selection, so a bad fee rate is caught before
        // signing.
        if (UtxoState.feeLooksWrong("ltc", selection.feeSats, amountSats)) {
            failSend(theatre, status, "The network fee looks wrong, so nothing was signed. Sync again to get a fresh fee.")
            return
        }
        val coin = BtcTx.Coin.LITECOIN
        val tx = try {
            // Change, if any, goes back to ownAddr.
            BtcTx.buildAndSign(coin, selection.inputs, destAddress, amountSats, selection.feeSats, ownAddr,
                2L, 0L, 4294967293L)
        } catch (e: Exception) {
            failSend(theatre, status, getString(R.string.err_sign))
            return
        }
        val raw = Hlp.hex(tx.rawHex)
        // The size limit is checked before any last* field changes, so a refused transaction
        // leaves the previous send's state in place.
        if (raw.size > 999) {
            failSend(theatre, status, "This send needs too many separate coins to broadcast over one call. Receive fewer, larger amounts, or send a smaller value.")
            return
        }
        lastTxid = tx.txid; lastInputs = selection.inputs; lastChange = tx.changeSats; lastVbytes = tx.vbytes
        // The compact frame is dialed when OwnCoinsUi can build one. The full frame is then kept
        // in lastRawFrame; otherwise the full frame is dialed and lastRawFrame is null.
        val full = "*" + Hlp.frame(0, CHAIN_CODE, raw) + "#"
        lastFeeSats = selection.feeSats
        val compact = OwnCoinsUi.compactFrame(coin, tx, selection.inputs, utxos, selection.feeSats)
        val frame = compact ?: full
        lastRawFrame = full.takeIf { compact != null }
        // broadcast runs only when the user confirms the sheet.
        ConfirmSend.show(this, listOf(
            "SENDING" to "${formatLtc(amountSats)} LTC",
            "TO" to destAddress,
            "NETWORK" to "Litecoin",
            "NETWORK FEE" to "${formatLtc(selection.feeSats)} LTC"
        ), "Confirm and place call") { broadcast(frame) }
    }

    /**
     * The theatre is shown first so the refusal message appears inside it.
     */
    private fun failSend(theatre: View, status: TextView, msg: String) {
        theatre.visibility = View.VISIBLE
        ChainSendUi.refuse(this, status, msg)
    }

    private fun onUtxoPicked(theatre: View, status: TextView, p: HwSendBranches.UtxoPick) {
        val raw = Hlp.hex(p.signed.rawHex)
        if (raw.size > 999) {
            failSend(theatre, status, "This send needs too many separate coins to broadcast over one call. Receive fewer, larger amounts, or send a smaller value.")
            return
        }
        lastTxid = p.signed.txid; lastInputs = p.inputs; lastChange = p.signed.changeSats; lastVbytes = p.signed.vbytes
        // Full frame; a compact frame when OwnCoinsUi can build one, null otherwise.
        val full = "*" + Hlp.frame(0, CHAIN_CODE, raw) + "#"
        lastFeeSats = p.fee
        // The hardware branch's candidates serve as the coin pool for the compact frame, in the
        // same way all synced coins do on the phone path.
        val compact = OwnCoinsUi.compactFrame(BtcTx.Coin.LITECOIN, p.signed, p.inputs, p.candidates, p.fee)
        lastRawFrame = full.takeIf { compact != null }
        broadcast(compact ?: full)
    }

    // Shows the frame being keyed, then places the call that carries it.
    private fun broadcast(rawFrame: String) {
        val theatre = findViewById<View>(R.id.theatre)
        val digits = findViewById<TextView>(R.id.digits)
        val status = findViewById<TextView>(R.id.status)
        val line = findViewById<LineView>(R.id.line)
        reference = Prefs.counter(this)
        // The line is chosen per broadcast and kept in lineUsed, so the history entries and the
        // dialed URI share it.
        lineUsed = DialPlan.pick(this)

        History.addSync(this, "Litecoin", "Litecoin", lineUsed)
        theatre.visibility = View.VISIBLE
        Fx.stagger(theatre)
        status.text = "Signed on this phone. Reference $reference."
        line.runProgress(1600)
        // Only the first 48 characters scroll by. The URIs are built when the ticker completes, so
        // the call cannot start before the animation ends.
        Fx.ticker(digits, rawFrame.take(48) + "…", 30) {
            // Commas, star and plus stay literal as dialer pauses and keys, while other characters
            // such as # are percent-encoded so they are not read as a URI fragment.
            pendingTel = Uri.parse("tel:" + Uri.encode("$lineUsed,,$rawFrame", ",*+"))
            pendingRawTel = lastRawFrame?.let { Uri.parse("tel:" + Uri.encode("$lineUsed,,$it", ",*+")) }
            status.text = "Placing the call now. The call is the send, so keep it open until you hear the result."
            // Short delay before placing the call.
            Handler(Looper.getMainLooper()).postDelayed({ placeIfPermitted() }, 500)
        }
    }

    private fun placeIfPermitted() {
        // Request code 1 is the one onRequestPermissionsResult maps back to place.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) place()
        else PermissionGate.request(this, Manifest.permission.CALL_PHONE, 1)
    }

    private var pendingRawTel: Uri? = null // full raw frame dial URI, set when a compact frame is dialed
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Code 2 only places the sync request call on a grant; a denial does nothing more. Codes
        // other than 1 and 2 are ignored.
        if (requestCode == 2) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CallSync.placeRequestCall(this, CHAIN_CODE, ownAddr, "Litecoin", "Litecoin", amountSats)
            }
            return
        }
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) { place(); return }
        if (requestCode == 1) {
            PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
            // Clearing pendingTel makes any later place call a no-op until a new broadcast builds
            // the URI again.
            pendingTel = null
            findViewById<TextView>(R.id.status).text =
                "This send needs calling permission to broadcast. Allow it, then place the send again. Nothing has been sent."
            return
        }
    }

    private fun place() {
        val tel = pendingTel ?: return
        CallGate.dial(this, tel)
        // The counter is bumped only after dialing, so the reference saved in history is the one
        // shown during broadcast.
        Prefs.bumpCounter(this)
        // The fee text is saved only when a fee was recorded, that is, when lastFeeSats is above
        // 0.
        History.addSend(this, destAddress, "${formatLtc(amountSats)} LTC", reference, lineUsed,
            "Litecoin", lastTxid,
            null, null, null, if (lastFeeSats > 0) "${formatLtc(lastFeeSats)} LTC" else null)
        placed = true
        OwnCoinsUi.recordForSpeedUp(this, "ltc", ownAddr, lastTxid, lastInputs, destAddress,
            amountSats, lastChange, lastVbytes, reference)
        OwnCoinsUi.armOnPlace(this, "ltc", ownAddr, "Litecoin", lastTxid, lastInputs, lastChange, tel,
            pendingRawTel)
        // These values are copied to locals so the SendWait callback, which may run later, uses
        // this send's values even if a new sync overwrites the last* fields.
        val txid = lastTxid
        val inputs = lastInputs
        val change = lastChange
        val addr = ownAddr
        val rawTel = pendingRawTel
        // The callback receives the URI actually dialed. The full-frame URI is passed along only
        // when that URI is the compact one dialed here.
        sendWait?.placed(tel, txid, reference, rawTel) { d ->
            OwnCoinsUi.armOnPlace(this, "ltc", addr, "Litecoin", txid, inputs, change, d,
                if (rawTel != null && d == tel) rawTel else null)
        }
    }

    /**
     * The first resume after dialing shows the keyed message and clears pendingTel, so that
     * message shows once. Every other resume checks for a call-sync result.
     */
    override fun onResume() { super.onResume(); live.start(); if (placed && pendingTel != null) { findViewById<TextView>(R.id.status).text = "Keyed to the line. Reference $reference."; pendingTel = null } else pickUpCallSync(); sendWait?.onResume() }
    override fun onPause() { super.onPause(); live.stop(); sendWait?.onPause() }

    companion object {
        // True when the address parses to a Litecoin output script.
        fun plausibleAddress(addr: String): Boolean {
            // Any exception from script conversion counts as not plausible.
            return try {
                BtcTx.addressToScriptPubKey(BtcTx.Coin.LITECOIN, addr)
                true
            } catch (e: Exception) {
                false
            }
        }
        /**
         * A 43-character address becomes its first 11 characters, an ellipsis and its last 6,
         * which is 18 in all.
         */
        private fun shorten(s: String): String = if (s.length <= 18) s else s.take(11) + "…" + s.takeLast(6)

        fun formatLtc(sats: Long): String {
            // For example, 123450000 sats gives 1.2345. toPlainString keeps large values such as
            // 100000000000 sats as "1000" rather than scientific notation.
            val amount = BigDecimal(sats).movePointLeft(8)
            return amount.stripTrailingZeros().toPlainString()
        }

        fun toSats(amount: String): Long {
            // "0.5" gives 50000000. More than eight decimals throws through
            // RoundingMode.UNNECESSARY, text that is not a number throws NumberFormatException,
            // and a value beyond Long range throws in longValueExact.
            return BigDecimal(amount.trim()).movePointRight(8).setScale(0, RoundingMode.UNNECESSARY).longValueExact()
        }
    }
}
