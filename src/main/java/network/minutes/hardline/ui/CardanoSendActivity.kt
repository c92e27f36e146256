/*
 * Runs one ADA send from start to broadcast. onCreate checks the recipient and amount from the
 * intent, finds this wallet's address, shows a QR of the sync page and wires up the scan,
 * call-sync and Own coins book entry points. Each of these passes a sync code to onSyncScanned,
 * which parses it, selects coins, signs locally or leaves signing to the hardware branch, runs fee
 * and size checks and asks for confirmation. Confirming leads to broadcast, which builds the dial
 * string and then, possibly after a permission round trip, reaches place. The pending dial string,
 * reference, line and spend details sit in fields that these steps and the lifecycle callbacks
 * share.
 */
package network.minutes.hardline.ui

import android.Manifest
import android.annotation.SuppressLint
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

import network.minutes.hardline.R
import network.minutes.hardline.crypto.Ada
import network.minutes.hardline.crypto.AdaCoinSelect
import network.minutes.hardline.crypto.AdaParams
import network.minutes.hardline.hlp.AdaState
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.OwnCoins
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Vault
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
 * Sends ADA from this wallet. The transaction is signed on this phone (or on a hardware
 * wallet) from a scanned or call-delivered sync code, then broadcast by a phone call.
 */
class CardanoSendActivity : Activity() {

    // Picks up call-sync results ("ff_result_" keys) while the screen is live.
    private val live = LiveState(this, { it.startsWith("ff_result_") }) { pickUpCallSync() }
    /**
     * True once place has dialed; onResume uses it to show the post-call status instead of looking
     * for a new sync result.
     */
    private var placed = false
    /**
     * Set when onCreate rejects the intent, so pickUpCallSync ignores any result that arrives
     * while the error sheet is up.
     */
    private var refused = false
    /**
     * The broadcast dial URI, kept between broadcast, the permission callback and place; it is
     * cleared after a denial or once onResume has shown the post-call status.
     */
    private var pendingTel: android.net.Uri? = null
    /**
     * Read from Prefs.counter in broadcast before place bumps the counter, so the reference shown
     * and recorded is the value that was current before this send.
     */
    private var reference = 0
    private var lineUsed = ""
    private var destAddress = ""
    private var amountLovelace = 0L
    // UTXO inputs spent by the pending send and the change it returns.
    private var lastSpent: List<Pair<String, Long>> = emptyList()
    private var lastChange = 0L
    private var lastTxid: String? = null
    // Cardano's chain code for call sync and the broadcast frame.
    private val CHAIN_CODE = "16"
    private var ownAddr = ""
    /**
     * Created once in onCreate and given every placed call, resume, pause and back press for the
     * rest of the flow.
     */
    private var sendWait: SendWait? = null

    // Set when the sync came from the Own coins book.
    private var fromBook = false

    /*
    * Shows the signed transaction, then places the call that broadcasts it.
     */
    private fun broadcast(s : String) {
        // Runs only after the user confirms, whether the bytes were signed on this phone or
        // returned by the hardware branch.
        val airBlock = findViewById<View>(R.id.theatre)
        val ref = findViewById<TextView>(R.id.digits)
        val status = findViewById<TextView>(R.id.status)
        val line = findViewById<LineView>(R.id.line)
        // The same reference number appears in the status, the History send entry and the waiter,
        // so all three can be matched.
        reference = Prefs.counter(this)
        lineUsed = DialPlan.pick(this)
        History.addSync(this, "Cardano", "Cardano", lineUsed)
        airBlock.visibility = View.VISIBLE
        Fx.stagger(airBlock)
        status.text = "Signed on this phone. Reference $reference."
        line.runProgress(1600)
        Fx.ticker(ref, s.take(48) + "…", 30) {
            status.text = "Placing the call now. The call is the send, so keep it open until you hear the result."
            // The two commas make the dialer pause after the line number before it sends the
            // framed transaction. Uri.encode leaves ',', '*' and '+' as they are and
            // percent-encodes other reserved characters, such as the closing '#'.
            pendingTel = Uri.parse("tel:" + Uri.encode("$lineUsed,,$s", ",*+"))
            // The 500 ms delay starts only after the ticker animation ends. Without the
            // permission, request code 1 brings control back through onRequestPermissionsResult,
            // which calls place on a grant.
            Handler(Looper.getMainLooper()).postDelayed({
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    place()
                } else {
                    PermissionGate.request(this, Manifest.permission.CALL_PHONE, 1)
                }
            }, 500)
        }
    }

    /**
     * Dials the pending broadcast call and records the send.
     */
    private fun place() {
        // If pendingTel is null, for example after a denial cleared it, nothing is dialed or
        // recorded.
        pendingTel?.let { tel ->
            CallGate.dial(this, tel)
            // Count the spend once the call is placed.
            Prefs.bumpCounter(this)
            History.addSend(this, destAddress, "${formatAda(amountLovelace)} ADA", reference,
                lineUsed, "Cardano", lastTxid)
            placed = true
            // The fields are copied to locals so that the callback given to sendWait keeps this
            // send's values even if a later sync overwrites the fields.
            val txid = lastTxid
            val spent = lastSpent
            val change = lastChange
            val own = ownAddr
            // Hand the wait for the receipt to the shared waiter.
            if (txid != null) {
                // Armed once straight away with the dialed URI and again from the waiter's
                // callback with whatever that callback passes back.
                OwnCoinsUi.armSpent(this, "ada", own, "Cardano", txid, spent, change, tel)
                sendWait?.placed(tel, txid, reference) { d ->
                    OwnCoinsUi.armSpent(this, "ada", own, "Cardano", txid, spent, change, d)
                }
            } else {
                // With no txid there is nothing to watch for, so any stored redial is cleared and
                // the waiter is told only the reference.
                Prefs.clearRedial(this)
                sendWait?.placed(tel, null, reference)
            }
        }
    }

    // Hardware wallet send: the device signs, then the transaction is broadcast by call.
    private fun sendViaHardware(selection: AdaCoinSelect.Selection, activity: CardanoSendActivity, state: AdaState.AdaSendState, coins: List<AdaCoinSelect.Coin>) {
        // Gives the lovelace value of each selected input in input order, matched by object
        // identity or by hash and index. An input with no matching coin gets 0.
        val values = selection.inputs.map { current ->
            val match = coins.firstOrNull { coin ->
                coin.utxo === current || (coin.utxo.txHash.contentEquals(current.txHash) && coin.utxo.index == current.index)
            }
            match?.lovelace ?: 0L
        }

        // The callback receives the transaction produced by the hardware branch and frames it
        // exactly as the software path frames a locally signed one before broadcasting.
        HwSendBranches.cardano(
            activity,
            selection.inputs,
            selection.outputs,
            selection.fee,
            state.ttl,
            destAddress,
            ownAddr,
            values
        ) { tx ->
            broadcast("*" + Hlp.frame(0, CHAIN_CODE, tx) + "#")
        }
    }

    /**
     * The common entry point for every sync source: a QR scan (request 9), a call-delivered
     * result, or the Own coins book. Every failure goes through fail and returns before anything
     * is dialed.
     */
    private fun onSyncScanned(s: String) {
        val status = findViewById<TextView>(R.id.status)
        val air = findViewById<View>(R.id.theatre)
        // The flag is read and reset first, so only the sync that set it counts as a book sync,
        // and an early return cannot leave it set for the next one.
        val book = fromBook
        fromBook = false
        val parsed = AdaState.parse(s)
        if (parsed == null) {
            fail(air, this, status, "That is not a Cardano sync code, so nothing was sent. On wallet-sync.example/sync, choose Cardano and scan the code it shows.")
            return
        }
        // Checked before anything is recorded, so coins synced for another address are never
        // stored under this one.
        if (!AdaState.isForThisWallet(ownAddr, parsed)) {
            fail(air, this, status, "That code is for a different wallet, so nothing was sent. Open wallet-sync.example/sync with your own address (under Other ways) and scan again.")
            return
        }
        if (parsed.utxos.isEmpty()) {
            fail(air, this, status, "This wallet has no ADA to spend yet, so nothing was sent. If you were just paid, wait for it to arrive, then sync again."); return
        }
        // Record the synced coins only when the params match a known network's set.
        val params = parsed.params

        // A book sync has just come from the stored record, so it is not written back. A fresh
        // sync is stored under the matched table key when all four fee and size parameters equal
        // one entry, and the stored coins are forgotten otherwise.
        if (!book) {
            val matched = AdaParams.TABLE.entries
                .firstOrNull { (_, v) ->
                    v.minFeeA == params.minFeeA
                        && v.minFeeB == params.minFeeB
                        && v.coinsPerUtxoByte == params.coinsPerUtxoByte
                        && v.maxTxSize == params.maxTxSize
                }
                ?.key
            if (matched != null) {
                OwnCoinsUi.noteSync(
                    this, "ada", ownAddr, matched.toLong(),
                    parsed.utxos.map { Triple(it.txHashHex.lowercase(), it.index, it.lovelace) },
                )
            } else {
                OwnCoins.forget(this, "ada", ownAddr)
            }
        }
        // A hardware session has no local key, so prv stays null. That null later picks the size
        // estimate, skips local signing and leads to the hardware confirm branch.
        val hardware = Session.isHardware()
        val prv: Ada.XPrv? = if (hardware) null else {
            val entropy = walletEntropy(this)
            if (entropy == null) {
                fail(air, this, status, "Tonepay locked itself, so nothing was sent. Unlock it and try again."); return
            }
            Ada.paymentKey(entropy, 0L, Session.index)
        }

        /** Decode the address */
        val destRaw: ByteArray; val changeRaw: ByteArray
        try {
            destRaw = Ada.decodeAddress(destAddress)
        } catch (_: Exception) {
            fail(air, this, status, "That recipient address could not be read, so nothing was sent. Check it with the person you are paying."); return
        }

        // Own address, which receives the change.
        try {
            changeRaw = Ada.decodeAddress(ownAddr)
        } catch (_: Exception) {
            fail(air, this, status, "This send could not be prepared, so nothing was sent. Check the recipient address and try again."); return
        }
        // The minimum depends on the destination bytes and coinsPerUtxoByte, so it is checked only
        // after the address decodes.
        val minUtxoLovelace = AdaCoinSelect.minUtxoForCoin(destRaw, amountLovelace, params.coinsPerUtxoByte)
        if (amountLovelace < minUtxoLovelace) {
            fail(air, this, status, "Cardano needs at least ${formatAda(minUtxoLovelace)} ADA per payment. Send a larger amount."); return
        }
        val firstSelectedUtxo = parsed.utxos.first()
        val firstSelectedInput = Ada.Utxo(
            Hlp.hex(firstSelectedUtxo.txHashHex),
            firstSelectedUtxo.index,
        )
        val scriptUtxos = listOf(firstSelectedInput)
        val scriptOutputs = listOf(Ada.Out(destRaw, amountLovelace))
        // For a software wallet this is measured: sign a one-input transaction with zero fee and
        // subtract its unsigned body size, which leaves the witness bytes for one key. Hardware
        // has no key to measure, so a fixed 107 is used instead.
        val perInputOverhead = if (prv == null) 107 else try {
            Ada.buildTransfer(prv, scriptUtxos, scriptOutputs, 0L, parsed.ttl).size -
                Ada.txBody(scriptUtxos, scriptOutputs, 0L, parsed.ttl).size
        } catch (_: Exception) {
            fail(air, this, status, getString(R.string.err_prepare)); return
        }
        val coins = parsed.utxos.map {
            AdaCoinSelect.Coin(
                Ada.Utxo(
                    Hlp.hex(it.txHashHex),
                    it.index,
                ),
                it.lovelace,

            )
        }
        // AdaCoinSelect.select receives every synced coin along with the fee parameters and
        // overhead. An InsufficientFundsException gets its own message; any other exception gets
        // the generic prepare error.
        val selection = try {
            AdaCoinSelect.select(coins, amountLovelace, destRaw, changeRaw, parsed.ttl, params.minFeeA, params.minFeeB, params.coinsPerUtxoByte, perInputOverhead)
        } catch (_: AdaCoinSelect.InsufficientFundsException) {
            fail(air, this, status, "Not enough ADA for this amount plus the network fee, so nothing was sent. Go back and lower the amount a little."); return
        } catch (_: Exception) {
            fail(air, this, status, getString(R.string.err_prepare)); return
        }

        // Sign locally for the mnemonic wallet, or use a software size estimate for hardware.
        val signed: ByteArray? = if (prv == null) null else {
            try {
                Ada.buildTransfer(prv, selection.inputs, selection.outputs, selection.fee, parsed.ttl)
            } catch (_: Exception) {
                fail(air, this, status, getString(R.string.err_sign)); return
            }
        }

        // Transaction size for the fee check: the signed size, or the body plus the witness estimate.
        val txSize = signed?.size ?: (Ada.txBody(selection.inputs, selection.outputs, selection.fee, parsed.ttl).size
            + perInputOverhead)
        // Linear fee rule. For example, with minFeeA 44, minFeeB 155381 and a 300-byte
        // transaction, minFee is 44 × 300 + 155381 = 168581 lovelace, and a selection fee below
        // that is rejected.
        val minFee = params.minFeeA * txSize + params.minFeeB
        if (selection.fee < minFee) {
            fail(air, this, status, "This send did not pass its fee check, so nothing was sent. Sync again and try once more."); return
        }
        // A fixed ceiling of 2,000,000 lovelace (2 ADA). The selection fee must not be higher than
        // this, whatever the network's own minimum.
        val maxSendFeeLovelace = 2_000_000L
        if (selection.fee > maxSendFeeLovelace) {
            fail(air, this, status, "The network fee for this send would be ${formatAda(selection.fee)} ADA, which is more than Tonepay will pay, so nothing was sent. Sync again, or send a different amount."); return
        }
        if (txSize > params.maxTxSize) {
            fail(air, this, status, "This send needs too many coins for one Cardano transaction. Send a smaller value."); return
        }
        // Transactions over 999 bytes are not broadcast over one call.
        if (txSize > 999) {
            fail(air, this, status, "This send needs too many separate coins to broadcast over one call. Receive fewer, larger amounts, or send a smaller value."); return
        }
        // Software wallet: the signed transaction framed for the dial string.
        val frame = signed?.let { "*" + Hlp.frame(0, CHAIN_CODE, it) + "#" }
        // Remember what this send spends and the change it creates.
        lastTxid = Hlp.toHex(Ada.txBodyHash(Ada.txBody(selection.inputs, selection.outputs, selection.fee, parsed.ttl))).removePrefix("0x")
        lastSpent = selection.inputs.map { Hlp.toHex(it.txHash).removePrefix("0x") to it.index }
        // 0 when the selection has no change output, so no change coin is expected back.
        lastChange = if (selection.hasChange) selection.change else 0L

        val review = arrayListOf(
            "SENDING" to "${formatAda(amountLovelace)} ADA",
            "TO" to destAddress,
            "NETWORK" to "Cardano",
            "NETWORK FEE" to "${formatAda(selection.fee)} ADA",
        )
        // Without change, the leftover above the minimum fee is part of the fee. Say so before the user confirms.
        if (!selection.hasChange && selection.fee > minFee) {
            val leftover = selection.fee - minFee
            review += "LEFTOVER" to "Cardano can't return less than about 1 ADA as change, so " +
                "${formatAda(leftover)} ADA of the leftover is included in the network fee above."
        }
        // frame is non-null only for a software signature, so the hardware check here is a second
        // guard. Both branches show the same review and differ only in what confirming runs.
        if (frame != null && !hardware) {
            ConfirmSend.show(this, review, "Confirm and place call") {
                broadcast(frame)
            }
            return
        }
        ConfirmSend.show(this, review, "Confirm and place call") {
            sendViaHardware(selection, this, parsed, coins)
        }
    }

    private fun fail(
        air: View,
        activity: CardanoSendActivity,
        status: TextView?,
        message: String
    ) {

        // The broadcast area is made visible so the refusal message in status can be seen. status
        // must be non-null, since it is forced with !!.
        air.visibility = View.VISIBLE
        ChainSendUi.refuse(activity, status!!, message)

    }

    /** The sync page's address for this wallet, shown as a QR. */
    private val syncUrl : String get() = "https://wallet-sync.example/sync?a=$ownAddr&chain=cardano"

    /** Picks up a sync result delivered by a call, if one is waiting. */
    private fun pickUpCallSync() {
        if (refused) return
        // The result is cleared before it is used, so neither the next onResume nor the live key
        // watcher can process the same code twice.
        val code = Prefs.fullFlashResult(this, CHAIN_CODE) ?: return
        Prefs.clearFullFlashResult(this, CHAIN_CODE)
        Snack.show(this, "Synced. Check your send, then place the call.", Snack.Kind.SUCCESS)
        onSyncScanned(code)
    }

    /** Call-based sync: places the request call when calling is allowed, otherwise asks
     *  for the permission (request code 2). */
    private fun requestSyncCall() {
        // Request code 2 brings a grant back through onRequestPermissionsResult, which places the
        // same request call.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            CallSync.placeRequestCall(this, CHAIN_CODE, ownAddr, "Cardano", "Cardano", amountLovelace)
        } else {
            PermissionGate.request(this, Manifest.permission.CALL_PHONE, 2)
        }
    }

    private fun syncByCall() {
        if (!CallSync.supported(this)) return
        // When ensureRoleThenContinue returns true, the role step carries the request on, either
        // through the callback or through request 15 in onActivityResult, so calling
        // requestSyncCall here would place a second call.
        if (CallSync.ensureRoleThenContinue(this) { requestSyncCall() }) return
        requestSyncCall()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 15 follows the role step, 9 is the QR scanner started from scanBtn. A
        // cancelled scan or one without a "qr" extra does nothing.
        if (requestCode == 15) {
            if (CallSync.afterRole(this)) requestSyncCall()
            return
        }
        if (requestCode == 9 && resultCode == RESULT_OK && data != null) {
            val scanned = data.getStringExtra("qr") ?: return
            onSyncScanned(scanned)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While the waiter reports that it is holding the screen, the back press is used up and
        // the activity stays open.
        if (sendWait?.interceptLeave() == true) return
        super.onBackPressed()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the lock guard bounces, setup stops at this point, so nothing below runs.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps this screen, which shows the wallet address and later the signed
        // transaction, out of screenshots and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_cardano_send)

        Kit.coinTitle(this, "ADA")
        TopBar.install(this)
        Edge.fit(this)
        val status = findViewById<TextView>(R.id.status)
        val line = findViewById<LineView>(R.id.line)
        // One waiter for the whole flow.
        sendWait = SendWait(this, status, line)

        destAddress = intent.getStringExtra("to")?.trim().orEmpty()
        amountLovelace = intent.getLongExtra("lovelace", 0L)
        val hw = Session.hw
        // A hardware session gives the address from the device. Otherwise it is derived from the
        // stored phrase, and if no phrase is loaded it is empty, which the check below rejects.
        ownAddr = hw?.address(HwChain.ADA, Session.index) ?: (ownCardanoAddress(this) ?: "")
        // Any missing part (closed session, no own address, a recipient that fails the bech32
        // check, or a zero or negative amount) shows the sheet and sets refused. Both the button
        // and dismissal finish the activity.
        if (!Session.isOpen() || ownAddr.isEmpty() || !plausibleAddress(destAddress) || amountLovelace <= 0) {
            Sheet.info(
                this, "This send can't continue",
                "Nothing was sent. Something in this Cardano send was missing or not valid. Go back and start the send again.",
                "Go back", Banner.Kind.ERROR,
            ) { finish() }.onDismiss { finish() }
            refused = true
            return
        }

        findViewById<TextView>(R.id.summary).text = "${formatAda(amountLovelace)} ADA   →   ${shorten(destAddress)}"

        /*
         QR of the sync page for this wallet.
         */
        try {
            // A 464×464 matrix drawn pixel by pixel into an RGB_565 bitmap: set cells are
            // near-black, the others white. If encoding throws, the exception is swallowed and the
            // image view is left as laid out.
            val matrix = QRCodeWriter().encode(
                syncUrl,
                BarcodeFormat.QR_CODE,
                464,
                464,
            )
            val bmp = Bitmap.createBitmap(464, 464, Bitmap.Config.RGB_565)
            for (xPixel in 0 until 464) {
                for (yPixel in 0 until 464) {
                    bmp.setPixel(
                        xPixel, yPixel,
                        if (matrix[xPixel, yPixel]) Color.parseColor("#050505") else Color.WHITE
                    )
                }
            }
            findViewById<ImageView>(R.id.urlqr).apply {
                setBackgroundColor(Color.WHITE)
                setPadding(18, 18, 18, 18)
                setImageBitmap(bmp)
            }
        } catch (_: Exception) {
        }

        findViewById<TextView>(R.id.addr).apply {
            text = ownAddr
            setOnClickListener {
                Fx.tick(it)
                Clip.copy(this@CardanoSendActivity, "address", ownAddr)
                Snack.show(this@CardanoSendActivity, "Address copied.", Snack.Kind.SUCCESS)
            }
        }
        findViewById<Button>(R.id.scanBtn).setOnClickListener { v ->
            Fx.tick(v); startActivityForResult(Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), 9)}
        // Only the call-sync button is shown; the "or" label next to it stays hidden on this
        // screen.
        findViewById<android.widget.TextView>(R.id.callSyncOr).visibility = android.view.View.GONE
        findViewById<Button>(R.id.callSyncBtn).apply {
            visibility = android.view.View.VISIBLE
            setOnClickListener { v ->
                Fx.tick(v)
                syncByCall()
            }
        }
        CallSync.installProgress(this, CHAIN_CODE) { syncByCall() }

        // A sync picked from the Own coins book runs the same path as a scanned one.
        OwnCoinsUi.install(this, "ada", ownAddr, "ADA") { live ->
            fromBook = true
            onSyncScanned(live)
        }

        // Receives the amount already formatted in ADA, together with both addresses and the "ada"
        // key that the Own coins calls also use.
        ChainSendUi.finish(this, "Cardano", "ADA", formatAda(amountLovelace), destAddress, ownAddr, "ada")
        ContextHelp.attach(this, R.string.ch_chain_t, R.string.ch_chain_b, "sync")
        val summaryView = findViewById<android.view.View>(R.id.summary)
        Fx.stagger(summaryView, findViewById<android.view.View>(R.id.syncNote) ?: findViewById<android.view.View>(R.id.urlqr))
    }

    override fun onResume() {
        super.onResume()
        live.start()

        // Coming back after the broadcast call: the status is updated once and pendingTel is
        // cleared, so a later resume goes back to checking for call-sync results.
        if (placed && pendingTel != null) {
            val status = findViewById<TextView>(R.id.status)
            status.text = "Keyed to the line. Reference $reference."
            pendingTel = null
        } else {
            pickUpCallSync()
        }
        // live.start runs before the result check and live.stop in onPause, so the key watcher
        // runs only while the screen is in the foreground.
        sendWait?.onResume()
    }

    override fun onPause() {
        super.onPause()
        live.stop()
        sendWait?.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Code 2 is the sync request call and code 1 the broadcast call. A denied sync request
        // does nothing more, while a denied broadcast clears the pending call and says nothing was
        // sent.
        if (requestCode == 2) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CallSync.placeRequestCall(
                    this,
                    CHAIN_CODE,
                    ownAddr,
                    "Cardano",
                    "Cardano",
                    amountLovelace,
                )
            }
            return
        }
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                place()
            } else {
                PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
                pendingTel = null
                findViewById<TextView>(R.id.status).text =
                    "This send needs calling permission to broadcast. Allow it, then place the send again. Nothing has been sent."
            }
        }
    }

    companion object {
        private const val BECH32 = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

        /** A lovelace amount formatted in whole ADA (1 ADA = 10^6 lovelace). */
        fun formatAda(units: Long): String = BigDecimal(units).movePointLeft(6).stripTrailingZeros().toPlainString()

        /** Checks a bech32 "addr1" Cardano address: charset, checksum and a mainnet header. */
        fun plausibleAddress(raw: String): Boolean {
            // Lowercased first, because the charset lookup and the "addr1" prefix test only match
            // lowercase.
            val address = raw.trim().lowercase()
            if (!address.startsWith("addr1")) return false

            // The data part is everything after the last '1', the bech32 separator. Fewer than six
            // characters cannot even hold the checksum.
            val dataPart = address.substringAfterLast('1', address)
            if (dataPart.length < 6) return false

            val data = IntArray(dataPart.length)
            for (index in data.indices) {
                // A character's position in BECH32 is its 5-bit value; any character not found
                // there rejects the address.
                val value = BECH32.indexOf(dataPart[index])
                if (value < 0) return false
                data[index] = value
            }

            // The expanded "addr" prefix is joined with all data values, including the six
            // checksum characters, and the address passes only when the polymod result is 1.
            if (bech32Polymod(hrpExpand("addr") + data) != 1) return false
            val bytes = try {
                Ada.decodeAddress(address)
            } catch (_: Exception) {
                return false
            }

            // The low four bits of the first decoded byte carry the network id; the address is
            // accepted only when it is 1.
            return bytes.isNotEmpty() && (bytes[0].toInt() and 0xf) == 1
        }

        /** The whole-lovelace amount for an ADA [amount] (no rounding: a 7th decimal
         *  throws instead of silently sending a different value). Throws on
         *  non-numeric input. */
        fun toLovelace(amount: String): Long =
            BigDecimal(amount.trim()).movePointRight(6).setScale(0, RoundingMode.UNNECESSARY).longValueExact()

        /**
         * The running checksum starts at 1. For each value the top bits are taken off, the rest is
         * shifted left five places with the value mixed in, and then one generator constant is
         * XORed in for each top bit that is set.
         */
        private fun bech32Polymod(values: IntArray): Int {
            val generator = intArrayOf(
                0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3
            )
            var checksum = 1
            for (value in values) {
                val high = checksum ushr 25
                checksum = ((checksum and 0x1ffffff) shl 5) xor value
                for (index in generator.indices) {
                    if (((high ushr index) and 1) == 1) checksum = checksum xor generator[index]
                }
            }
            return checksum
        }

        /**
         * Each prefix character is split into its high bits (code shifted right 5), then a 0, then
         * its low five bits. For 'a' (code 97) that gives 3 in the first half and 1 in the second,
         * so "addr" expands to nine values.
         */
        private fun hrpExpand(hrp: String): IntArray =
            IntArray(hrp.length) { hrp[it].code ushr 5 } +
                intArrayOf(0) +
                IntArray(hrp.length) { hrp[it].code and 31 }

        /**
         * Longer addresses become the first 11 characters, an ellipsis and the last 6, 18
         * characters in all.
         */
        private fun shorten(address: String): String =
            if (address.length <= 18) address else "${address.take(11)}\u2026${address.takeLast(6)}"

        /** This wallet's own payment address, derived from the stored recovery phrase;
         *  null when no phrase is loaded. */
        fun ownCardanoAddress(a: Activity): String? {
            // Uses the same account 0, Session.index and entropy path as onSyncScanned's signing
            // key, so the change address matches the key that signs.
            val entropy = walletEntropy(a) ?: return null
            return Ada.address(entropy, 0L, Session.index, 1)
        }

        /** The wallet's BIP-39 entropy from the stored mnemonic. */
        private fun walletEntropy(activity: Activity): ByteArray? {
            val phrase = Vault.loadMnemonic(activity) ?: return null
            // The English wordlist is read from the raw resource again on every call; a null
            // phrase from the vault returns null before it is read.
            val wordlist = activity.resources.openRawResource(R.raw.bip39_english)
                .bufferedReader().readLines()
            return Ada.entropyFromMnemonic(phrase, wordlist)
        }

    }
}
