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
import java.math.BigInteger
import java.math.RoundingMode
import java.security.MessageDigest
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Base58
import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.BtcCoinSelect
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.UtxoState
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.PrevTxCache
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
import org.bouncycastle.crypto.digests.RIPEMD160Digest

/**
 * Send Dogecoin. The wallet's coins are synced by a scanned code or by a call, the
 * transaction is built and signed on this phone (or on the hardware wallet), and the
 * signed frame is sent by placing a call.
 */
class DogecoinSendActivity : Activity() {

    /**
     * formatDoge turns 150000000 koinu into "1.5". toKoinu turns "1.5" into 150000000, and throws
     * instead of rounding: more than 8 decimals fails on UNNECESSARY, a value too large for a Long
     * fails on longValueExact, and text that is not a number fails in BigDecimal.
     */
    companion object {
        /** Chain code for Dogecoin in call syncs and sync results. */
        private const val CHAIN_CODE = "14"

        /** Dogecoin has 8 decimals (1 DOGE = 100,000,000 koinu). */
        fun formatDoge(koinu: Long): String =
            BigDecimal(koinu).movePointLeft(8).stripTrailingZeros().toPlainString()

        /**
         * Keeps the first 11 and last 6 characters. A string of 18 or fewer is returned whole,
         * because the shortened form is itself 18 characters (11 + ellipsis + 6).
         */
        private fun shorten(a: String): String {
            if (a.length <= 18) return a
            return "${a.take(11)}…${a.takeLast(6)}"
        }

        /** RIPEMD-160 of SHA-256, as used for legacy address hashes. */
        private fun hash160(data: ByteArray): ByteArray {
            val sha = MessageDigest.getInstance("SHA-256").digest(data)
            val digest = RIPEMD160Digest()
            digest.update(sha, 0, sha.size)
            // RIPEMD-160 always produces 20 bytes.
            val out = ByteArray(20)
            digest.doFinal(out, 0)
            return out
        }

        /** Syntax check of a Dogecoin address. This checks syntax, never funds. */
        fun plausibleAddress(addr: String): Boolean =
            try { BtcTx.addressToScriptPubKey(BtcTx.Coin.DOGECOIN, addr); true } catch (e: Exception) { false }

        /** Parse a typed DOGE amount to koinu exactly (no floating point). */
        fun toKoinu(amount: String): Long =
            BigDecimal(amount.trim()).movePointRight(8).setScale(0, RoundingMode.UNNECESSARY).longValueExact()
    }

    private var destAddress: String = ""        // recipient address, passed in by the caller
    private var amountKoinu: Long = 0           // spend amount in koinu, passed in by the caller
    private var reference: Int = 0
    private var placed = false
    private var refused = false

    // Tracks the outcome of a placed send and guards leaving while it is in flight.
    private var sendWait: SendWait? = null
    // Set when the sync code came from the saved own-coins list rather than a fresh sync.
    private var fromBook = false
    // The line the send call is placed on.
    private var lineUsed: String = ""

    // Signing key and address of this wallet; the key stays zero under a hardware wallet.
    private var ownKey: BigInteger = BigInteger.ZERO
    private var ownAddr: String = ""

    // Picks up a stored call-sync result when one arrives.
    private val live = LiveState(this, { it.startsWith("ff_result_") }) { pickUpCallSync() }

    // ── last built send ──
    private var lastTxid: String? = null
    private var lastChange: Long = 0L
    private var lastFeeSats: Long = 0L
    private var lastInputs: List<BtcTx.Utxo>? = null
    /** The call to place, parked until the permission check has passed. */
    private var pendingTel: Uri? = null
    /** A call carrying the raw signed frame, set only when a compact frame was used instead. */
    private var pendingRawTel: Uri? = null

    /** Show the signed send and place the call that carries [frame]. */
    private fun broadcast(frame: String) {
        val sweep = arrayOf<View>(findViewById(R.id.theatre))
        val digits = findViewById<TextView>(R.id.digits)
        val status = findViewById<TextView>(R.id.status)
        val line = findViewById<LineView>(R.id.line)
        // The reference is read here but only bumped in place(), after dialing. The number shown
        // and the number recorded in History are therefore the same, and a send that is never
        // dialed does not use up a reference.
        reference = Prefs.counter(this)
        val usedLine = DialPlan.pick(this)
        lineUsed = usedLine
        History.addSync(this, "Dogecoin", "Dogecoin", usedLine)

        sweep[0].visibility = View.VISIBLE
        Fx.stagger(*sweep)
        status.text = "Signed on this phone. Reference $reference."
        line.runProgress(1600L)
        Fx.ticker(digits, frame.take(48) + "\u2026", 30L) {
            status.text = "Placing the call now. The call is the send, so keep it open until " +
                "you hear the result."
            // The dialer treats each comma as a pause, so the frame digits are keyed after the
            // line answers.
            pendingTel = Uri.parse("tel:" + Uri.encode("$lineUsed,,$frame", ",*+"))
            // Stays null unless a compact frame replaced the raw one.
            pendingRawTel = lastRawFrame?.let { Uri.parse("tel:" + Uri.encode("$lineUsed,,$it", ",*+")) }

            Handler(Looper.getMainLooper()).postDelayed({
                // A granted permission dials at once. Otherwise request code 1 sends the answer to
                // onRequestPermissionsResult, which calls place() on a grant.
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    place()
                } else {
                    PermissionGate.request(
                        this, Manifest.permission.CALL_PHONE, 1,
                    )
                }
            }, 500L)
        }
    }

    /** The raw signed transaction hex of the last build. */
    private var lastRaw: String = ""
    /** The raw signed-transaction frame, kept when a compact frame is sent in its place. */
    private var lastRawFrame: String? = null

    private fun place() {
        // pendingTel is cleared on a permission denial and on returning from the call. Without
        // this guard, a late call here would dial nothing or dial twice.
        val tel = pendingTel ?: return
        CallGate.dial(this, tel)

        // The counter advances only after the dial, so the next send gets a new reference.
        Prefs.bumpCounter(this)
        History.addSend(
            this, destAddress, "${formatDoge(amountKoinu)} DOGE", reference, lineUsed, "Dogecoin", lastTxid, null, null, null,
            if (lastFeeSats > 0) "${formatDoge(lastFeeSats)} DOGE" else null,
        )
        // onResume reads this to tell a return from the send call apart from an ordinary resume.
        placed = true

        OwnCoinsUi.armOnPlace(
            this, "doge", ownAddr, "Dogecoin", lastTxid, lastInputs, lastChange, tel, pendingRawTel,
        )

        // Remember this wallet's own raw tx so a later send can spend its outputs.
        lastTxid?.let { PrevTxCache.put(this, it, lastRaw) }

        // These values are copied now because a later build overwrites the fields. A redial must
        // re-arm with this send's txid, inputs and change.
        val txidPlaced = lastTxid
        val inputsPlaced = lastInputs
        val changePlaced = lastChange
        val addrPlaced = ownAddr
        val rawTel = pendingRawTel
        sendWait?.placed(tel, txidPlaced, reference, rawTel) { d ->
            // The raw frame only belongs to a redial of the same call.
            OwnCoinsUi.armOnPlace(
                this, "doge", addrPlaced, "Dogecoin", txidPlaced, inputsPlaced, changePlaced, d,
                if (rawTel != null && d == tel) rawTel else null,
            )
        }
    }

    private fun pickUpCallSync() {
        if (refused) return
        // The stored result is cleared before use, so it is acted on once. Both the live watcher
        // and onResume call this.
        val scanned = Prefs.fullFlashResult(this, CHAIN_CODE) ?: return
        Prefs.clearFullFlashResult(this, CHAIN_CODE)
        Snack.show(this, "Synced. Check your send, then place the call.", Snack.Kind.SUCCESS)
        onSyncScanned(scanned)
    }

    /** The sync page for this wallet's address. */
    private val syncUrl: String
        get() = "https://coinsync.example/sync?a=$ownAddr&chain=dogecoin"

    /** Check a sync code, then build and sign the send from its coins. */
    private fun onSyncScanned(hex: String) {
        val status = findViewById<TextView>(R.id.status)
        val sweep = findViewById<View>(R.id.theatre)

        // A null parse can mean two things: an unreadable code or an excessive fee rate. Each case
        // gets its own message.
        val parsed = UtxoState.parse("doge", hex)
        if (parsed == null) {
            if (UtxoState.feeRateTooHigh("doge", hex)) {
                refuse(sweep, status,
                    "The network fee looks wrong, so nothing was signed. Sync again to get a fresh fee.")
                return
            }
            refuse(
                sweep, status,
                "That is not a Dogecoin sync code, so nothing was sent. On coinsync.example/sync, choose Dogecoin and scan the code it shows.",
            )
            return
        }
        // Refusing coins of another address keeps the build from signing inputs this key cannot
        // spend.
        if (!UtxoState.isForThisWallet(ownAddr, parsed)) {
            refuse(
                sweep, status,
                "That code is for a different wallet, so nothing was sent. " +
                    "Open coinsync.example/sync with your own address (under Other ways) and scan again.",
            )
            return
        }
        if (parsed.utxos.isEmpty()) {
            refuse(
                sweep, status,
                "This wallet has no Dogecoin to spend yet, so nothing was sent. If you were just paid, wait for it to arrive, then sync again.",
            )
            return
        }

        // The same script is used to prove the synced coins and as the scriptPubKey of every input
        // signed below.
        val scriptPubKey = BtcTx.addressToScriptPubKey(BtcTx.Coin.DOGECOIN, ownAddr)
        val proved = when (val v = UtxoState.verifyDoge(parsed, scriptPubKey)) {
            is UtxoState.DogeCheck.Ok -> v.utxos
            else -> {
                refuse(sweep, status, UtxoState.dogeMessage(v))
                ConfirmSend.refusal(
                    this, "Dogecoin amounts not proved", UtxoState.dogeMessage(v),
                )
                return
            }
        }
        // Save a fresh sync to the own-coins list; one read back from it is not saved again.
        if (!fromBook) {
            OwnCoinsUi.noteSync(
                this, "doge", ownAddr, parsed.feeRate,
                proved.map { Triple(it.txid, it.vout.toLong(), it.valueSats) },
            )
        }
        // This runs only after the save check above, so a code from the saved list is not written
        // back.
        fromBook = false

        for (u in proved) PrevTxCache.put(this, u.txid, u.prevHex!!)

        // Hardware wallet: the device signs.
        if (Session.isHardware()) {
            // Keys are lowercased so the device's txid lookup matches whatever hex case it asks
            // with.
            val prevHexByTxid = proved.associate { it.txid.lowercase() to it.prevHex }
            val candidates = proved.map { Triple(it.txid, it.vout, it.valueSats) }
            HwSendBranches.utxoSend(
                this, HwChain.DOGE, BtcTx.Coin.DOGECOIN, ownAddr,
                destAddress, amountKoinu, parsed.feeRate,
                candidates,
                { t -> prevHexByTxid[t.lowercase()] },
                true,
                4294967295L,
                "Not enough Dogecoin for this amount plus the network fee, so nothing was sent. Go back and lower the amount a little.",
                { fee -> listOf(
                    Pair("SENDING", "${formatDoge(amountKoinu)} DOGE"),
                    Pair("TO", destAddress),
                    Pair("NETWORK", "Dogecoin"),
                    Pair("NETWORK FEE", "${formatDoge(fee)} DOGE"),
                ) },
            ) { p ->
                val rawHex = Hlp.hex(p.signed.rawHex)
                // The size check runs before any last* field is set. A refused send leaves the
                // previous build's record untouched.
                if (rawHex.size > 999) {
                    refuse(sweep, status,
                        "This send needs too many separate coins to broadcast over one call. " +
                        "Receive fewer, larger amounts, or send a smaller value.")
                    return@utxoSend
                }
                lastTxid = p.signed.txid
                lastRaw = p.signed.rawHex
                lastInputs = p.inputs
                lastChange = p.signed.changeSats
                // The frame is wrapped in * and # for keying over the call.
                val frameHw = "*" + Hlp.frame(0, CHAIN_CODE, rawHex) + "#"
                lastFeeSats = p.fee
                // Send the compact frame when there is one, keeping the raw frame beside it.
                val scanN = OwnCoinsUi.compactFrame(BtcTx.Coin.DOGECOIN, p.signed, p.inputs, p.candidates, p.fee)
                // Keeping the raw frame only when a compact one is sent lets a redial fall back to
                // it.
                lastRawFrame = if (scanN != null) frameHw else null
                broadcast(scanN ?: frameHw)
            }?.let { refuse(sweep, status, it) }
            return
        }

        // Software wallet: build and sign locally with the seed-derived key.
        val koinuUtxos = proved.map { u ->
            BtcTx.Utxo(u.txid, u.vout, u.valueSats, scriptPubKey, ownKey)
        }
        // Insufficient funds gets its own message, telling the user to lower the amount. Every
        // other selection failure gets a generic one.
        val sel = try {
            BtcCoinSelect.select(
                koinuUtxos, amountKoinu, parsed.feeRate, BtcCoinSelect.LEGACY,
            )
        } catch (e: BtcCoinSelect.InsufficientFundsException) {
            refuse(
                sweep, status,
                "Not enough Dogecoin for this amount plus the network fee, so nothing was sent. Go back and lower the amount a little.",
            )
            return
        } catch (e: Exception) {
            refuse(sweep, status, getString(R.string.err_prepare))
            return
        }
        // The fee is checked after selection and before signing, so a bad fee rate never produces
        // a signed transaction.
        if (UtxoState.feeLooksWrong("doge", sel.feeSats, amountKoinu)) {
            refuse(sweep, status,
                "The network fee looks wrong, so nothing was signed. Sync again to get a fresh fee.")
            return
        }
        // Change goes back to this wallet's own address.
        val tx = try {
            BtcTx.buildAndSign(
                BtcTx.Coin.DOGECOIN, sel.inputs, destAddress, amountKoinu, sel.feeSats,
                ownAddr,
            )
        } catch (e: Exception) {
            refuse(sweep, status, getString(R.string.err_sign))
            return
        }

        val rawBytes = Hlp.hex(tx.rawHex)
        if (rawBytes.size > 999) {
            refuse(
                sweep, status,
                "This send needs too many separate coins to broadcast over one call. " +
                    "Receive fewer, larger amounts, or send a smaller value.",
            )
            return
        }

        // The build is recorded only after it fits in one call. place() reads these fields for
        // History, the own-coins list and the prev-tx cache.
        lastTxid = tx.txid; lastRaw = tx.rawHex; lastInputs = sel.inputs; lastChange = tx.changeSats
        val rawFrame = "*" + Hlp.frame(0, CHAIN_CODE, rawBytes) + "#"
        lastFeeSats = sel.feeSats
        val compact = OwnCoinsUi.compactFrame(BtcTx.Coin.DOGECOIN, tx, sel.inputs, koinuUtxos, sel.feeSats)
        val scanCode = compact ?: rawFrame
        lastRawFrame = if (compact == null) null else rawFrame
        // Unlike the hardware path, where utxoSend is given the confirm lines, the software path
        // asks for confirmation here before anything is dialed.
        ConfirmSend.show(
            this, listOf(
                Pair("SENDING", "${formatDoge(amountKoinu)} DOGE"),
                Pair("TO", destAddress),
                Pair("NETWORK", "Dogecoin"),
                Pair("NETWORK FEE", "${formatDoge(sel.feeSats)} DOGE"),
            ), "Confirm and place call",
        ) { broadcast(scanCode) }
    }

    /**
     * Refuse with a message that names what was not done. Reveals the card first so the
     * message is visible.
     */
    private fun refuse(sweep: View, status: TextView, msg: String) {
        // The card must be visible, or the message written into it would not be seen.
        sweep.visibility = View.VISIBLE
        // After a refusal, the next fresh sync is saved to the own-coins list again.
        fromBook = false
        ChainSendUi.refuse(this, status, msg)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bounced start returns before any layout is set.
        if (LockGuard.bounced(this)) return
        // No screenshots of this screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_chain_send)
        Kit.coinTitle(this, "DOGE")
        TopBar.install(this)
        Edge.fit(this)

        val status = findViewById<TextView>(R.id.status)
        val line = findViewById<LineView>(R.id.line)
        sendWait = SendWait(this, status, line)

        findViewById<TextView>(R.id.title).text = "Send Dogecoin"
        findViewById<TextView>(R.id.addrlabel).text = "Your Dogecoin address"
        findViewById<TextView>(R.id.syncdesc).text = "This send needs live Dogecoin state. On a computer, open coinsync.example/sync, " +
                "enter YOUR Dogecoin address (shown below), and scan the code it shows back. " +
            "Your keys never leave this phone."

        // A missing extra becomes "" and a missing amount becomes 0. Both are refused further
        // down.
        destAddress = intent.getStringExtra("to")?.trim().orEmpty()
        amountKoinu = intent.getLongExtra("koinu", 0L)

        val seed = Session.seed
        val hw = Session.hw
        // A hardware wallet gives its own address; a seed overrides it with the derived one.
        if (hw != null) ownAddr = hw.address(HwChain.DOGE, Session.index).orEmpty()
        // Hardened indexes add 2^31 = 2147483648, so 44' is 2147483692, 3' is 2147483651 and 0' is
        // 2147483648.
        if (seed != null) {
            // m/44'/3'/0'/0/index
            val k = Bip32.derivePath(
                seed,
                longArrayOf(
                    2147483692L, 2147483651L, 2147483648L,
                    0L, Session.index.toLong(),
                ),
            )
            ownKey = k.key
            // The version byte comes first, then the 20-byte hash160 of the compressed public key.
            // Base58Check appends its checksum.
            ownAddr = Base58.checkEncode(byteArrayOf(0x1e) + hash160(Secp.pubCompressed(k.key)))
        }
        // This catches a closed session, and also a hardware wallet that returned no address while
        // no seed is held.
        if (!Session.isOpen() || ownAddr.isEmpty()) {
            Sheet.info(this, "This send can't continue",
                "Nothing was sent. Something in this Dogecoin send was missing or not valid. " +
                    "Go back and start the send again.", "Go back", Banner.Kind.ERROR,
            ) { finish() }.onDismiss { finish() }
            refused = true
            return
        }
        // The same sheet is shown for a bad destination or a non-positive amount, so nothing is
        // built from invalid input.
        if (!plausibleAddress(destAddress) || amountKoinu <= 0L) {
            Sheet.info(this, "This send can't continue",
                "Nothing was sent. Something in this Dogecoin send was missing or not valid. " +
                    "Go back and start the send again.", "Go back", Banner.Kind.ERROR,
            ) { finish() }.onDismiss { finish() }
            refused = true
            return
        }

        findViewById<TextView>(R.id.summary).text = "${formatDoge(amountKoinu)} DOGE   →   ${shorten(destAddress)}"

        // QR of the sync page for this wallet, drawn on the phone.
        try {
            // The 464×464 matrix is drawn pixel for pixel into a bitmap of the same size. Any
            // encoding failure leaves the panel blank.
            val bits = QRCodeWriter().encode(syncUrl, BarcodeFormat.QR_CODE, 464, 464)
            val QColor = Color.parseColor("#050505")
            val bmp = Bitmap.createBitmap(464, 464, Bitmap.Config.RGB_565)
            for (x in 0 until 464) for (y in 0 until 464)
                bmp.setPixel(x, y, if (bits.get(x, y)) QColor else Color.WHITE)
            findViewById<ImageView>(R.id.urlqr).apply {
                setBackgroundColor(Color.WHITE); setPadding(18, 18, 18, 18); setImageBitmap(bmp)
            }
        } catch (e: Exception) { /* leave the QR panel empty on failure */ }

        // One tap copies the address, so it need not be retyped elsewhere.
        findViewById<TextView>(R.id.addr).apply {
            text = ownAddr
            setOnClickListener { Fx.tick(it); Clip.copy(this@DogecoinSendActivity, "address", ownAddr); Snack.show(this@DogecoinSendActivity, "Address copied.", Snack.Kind.SUCCESS) }
        }

        findViewById<Button>(R.id.scanBtn).setOnClickListener { Fx.tick(it)
            startActivityForResult(
                Intent(this, QrScanActivity::class.java).putExtra("kind", "code"),
                9,
            )
        }
        // Call-based sync: its result comes back through pickUpCallSync.
        findViewById<TextView>(R.id.callSyncOr).visibility = View.GONE
        findViewById<Button>(R.id.callSyncBtn).apply {
            visibility = View.VISIBLE
            setOnClickListener { Fx.tick(it); syncByCall() }
        }
        CallSync.installProgress(this, CHAIN_CODE) { syncByCall() }
        // fromBook is set before the saved code is processed so that onSyncScanned does not save
        // it again.
        OwnCoinsUi.install(this, "doge", ownAddr, "DOGE") { d -> fromBook = true; onSyncScanned(d) }

        ChainSendUi.finish(
            this, "Dogecoin", "DOGE",
            formatDoge(amountKoinu), destAddress, ownAddr,
            "doge",
        )
        ContextHelp.attach(this, R.string.ch_chain_t, R.string.ch_chain_b, "sync")

        val hero = findViewById<View>(R.id.summary)
        Fx.stagger(hero, (findViewById<View?>(R.id.syncNote) ?: findViewById(R.id.urlqr)))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Request code 2 is the sync call and 1 is the send call.
        if (requestCode == 2) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CallSync.placeRequestCall(this, CHAIN_CODE, ownAddr, "Dogecoin", "Dogecoin", amountKoinu)
            }
            return
        }
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            place()
        } else if (requestCode == 1) {
            PermissionGate.afterDenial(
                this, Manifest.permission.CALL_PHONE,
            )
            // Clearing the parked call stops a later place() or onResume from acting on a send
            // that was never dialed.
            pendingTel = null
            findViewById<TextView>(R.id.status)
                .text = "This send needs calling permission to broadcast. " +
                    "Allow it, then place the send again. " +
                    "Nothing has been sent."
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 15 returns from the role request. The sync call continues only if CallSync
        // accepts the result.
        if (requestCode == 15) {
            if (CallSync.afterRole(this)) requestSyncCall()
            return
        }
        // Request code 9 is the scanner. A cancelled scan is ignored.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra("qr")?.let { onSyncScanned(it) }
        }
    }

    private fun syncByCall() {
        if (!CallSync.supported(this)) return
        // A true result means the role is being requested and the sync call is left to the
        // continuation. Going on here would place it twice.
        if (CallSync.ensureRoleThenContinue(this) { requestSyncCall() }) return
        requestSyncCall()
    }

    /** Place the sync call now, asking for the calling permission first if needed. */
    private fun requestSyncCall() {
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            CallSync.placeRequestCall(this, CHAIN_CODE, ownAddr, "Dogecoin", "Dogecoin", amountKoinu)
        } else {
            PermissionGate.request(this, Manifest.permission.CALL_PHONE, 2)
        }
    }

    override fun onResume() {
        super.onResume()
        live.start()
        // Back from the placed send call.
        if (placed && pendingTel != null) {
            val status = findViewById<TextView>(R.id.status)
            status.text = "Keyed to the line. Reference $reference."
            pendingTel = null
        } else {
            pickUpCallSync()   // use a stored call-sync result, if any
        }
        sendWait?.onResume()
    }

    override fun onPause() { super.onPause(); live.stop(); sendWait?.onPause() }

    /**
     * While a send is in flight, leaving is handed to sendWait, which may keep the user on this
     * screen.
     */
    override fun onBackPressed() { if (sendWait?.interceptLeave() == true) return else super.onBackPressed() }
}
