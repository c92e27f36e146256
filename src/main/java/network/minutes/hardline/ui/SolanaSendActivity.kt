/*
 * Sends SOL or USD Coin on Solana by dialing a phone line with the signed transaction keyed into
 * the dial string. onCreate checks the intent extras and builds the screen. A nonce sync result
 * arrives either through the call-sync watcher (pickUpCallSync) or a scanned code
 * (onActivityResult), and onState routes it to confirmSend, showSetup or a refusal. Every signing
 * path (send, setup or cancel, with a seed or a hardware wallet) fills the shared fields
 * lastSigned, lastNonce, kind, compactFrame and rawFrame, then calls broadcast, which chains to
 * placeCallNow and place. place dials, logs history, holds the nonce and hands the call to
 * SendWait, whose callbacks close the loop.
 */
package network.minutes.hardline.ui

import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.crypto.Sol
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.SolState
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.store.ChainSyncBook
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.hw.HwSendBranches
import network.minutes.hardline.ui.kit.Tok

/**
 * Sends SOL or USD Coin on Solana by phone call. The transaction is signed
 * against a durable nonce, so it stays valid while the call carries it.
 * A wallet's first send may need a one-time nonce account setup, and an
 * earlier unsent send can be cancelled by using up its nonce with one call.
 */
class SolanaSendActivity : android.app.Activity() {

    private val CHAIN_CODE = "10" // chain code for call sync and call frames

    /**
     * The predicate picks out keys that begin with ff_result_, and the callback runs
     * pickUpCallSync, which copes with being called before the panel exists. start and stop are
     * tied to onResume and onPause.
     */
    private val live = network.minutes.hardline.ui.kit.LiveState(this, { it.startsWith("ff_result_") }) { pickUpCallSync() }

    /**
     * place writes each tag into the persisted hold record, and confirmSend and paintHeld compare
     * it with Kind.SEND.tag. Renaming a tag stops holds that were stored earlier from matching.
     */
    enum class Kind(val tag: String) { SEND("send"), SETUP("setup"), CANCEL("cancel") }

    /**
     * Assigned late in onCreate, after both early returns. pickUpCallSync checks isInitialized
     * before it can reach code that touches it.
     */
    private lateinit var solPanel: android.widget.LinearLayout

    private var destAddress = ""
    private var isUsdc = false
    /**
     * Smallest units from the intent: lamports for SOL or USDC units, matching the nine- and
     * six-place shifts in the formatters below.
     */
    private var amount = 0L

    /**
     * Holds the last transaction signed on any path. place refuses to dial without it and reads
     * its txid and sigHex.
     */
    private var lastSigned: Sol.Signed? = null
    private var compactFrame: String = "" // frame built from the compact signed form
    private var rawFrame: String? = null  // frame built from the raw signed transaction; null = compact only
    private var lastNonce: String = ""     // nonce value the last transaction was signed with
    /**
     * Set by whichever signing path ran last. broadcast, place, includedLine, afterIncluded and
     * staleLine all branch on it, and SendWait's canCancel allows a cancel only while it is SEND.
     */
    private var kind = Kind.SEND
    /**
     * Read from Prefs.counter in broadcast, before place bumps the counter. It labels this call in
     * the status line and in the send history.
     */
    private var reference = 0
    /**
     * Line picked by DialPlan in broadcast. It prefixes the dial string and is written to history.
     */
    private var lineUsed = ""
    /**
     * Last address resolved by getOwnAddr. It is returned again when neither a hardware wallet nor
     * a seed is present.
     */
    private var ownAddrCache = ""

    /**
     * Stays null when onCreate returns early. Every use goes through ?., so lifecycle calls after
     * an early return skip it.
     */
    private var sendWait: SendWait? = null

    companion object {
        fun plausibleAddress(addr: String): Boolean {
            val a = addr.trim()
            if (!Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$").matches(a)) return false
            return try {
                Sol.base58Decode(a).size == 32
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Moves the decimal point nine places left and drops trailing zeros. For example,
         * 1500000000 gives "1.5" and 995000 gives "0.000995". toPlainString keeps the result out
         * of exponent notation.
         */
        fun formatSol(lamports: Long) =
            java.math.BigDecimal(lamports).movePointLeft(9).stripTrailingZeros().toPlainString()

        /**
         * Same as formatSol with six places. For example, 2500000 gives "2.5".
         */
        fun formatUsdc(units: Long) =
            java.math.BigDecimal(units).movePointLeft(6).stripTrailingZeros().toPlainString()

        /**
         * Converts decimal text to exact lamports: "0.5" gives 500000000. More than nine decimals
         * throws ArithmeticException because of the UNNECESSARY rounding mode. A value beyond Long
         * throws from longValueExact, and non-numeric text throws NumberFormatException.
         */
        fun toLamports(amount: String) =
            java.math.BigDecimal(amount.trim()).movePointRight(9)
                .setScale(0, java.math.RoundingMode.UNNECESSARY).longValueExact()

        /**
         * Same as toLamports with six places. For example, "1.25" gives 1250000, while "0.0000001"
         * throws because it would need rounding.
         */
        fun toUsdcUnits(amount: String) =
            java.math.BigDecimal(amount.trim()).movePointRight(6)
                .setScale(0, java.math.RoundingMode.UNNECESSARY).longValueExact()
    }

    private fun getSym(): String = if (isUsdc) "USDC" else "SOL"

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns here when the lock guard bounces, which leaves solPanel and sendWait unset.
        if (network.minutes.hardline.ui.LockGuard.bounced(this)) return
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_chain_send)

        destAddress = intent.getStringExtra("to")?.trim() ?: ""
        val assetStr = intent.getStringExtra("asset")
        // Any asset value other than usdc, including a missing extra, means SOL. The amount is
        // then read from the matching extra and defaults to 0.
        isUsdc = assetStr == "usdc"
        val amtKey = if (isUsdc) "usdc" else "lamports"
        amount = intent.getLongExtra(amtKey, 0)

        val sym = getSym()
        val amtStr = if (isUsdc) formatUsdc(amount) else formatSol(amount)

        network.minutes.hardline.ui.kit.Kit.coinTitle(this, sym)
        network.minutes.hardline.ui.kit.TopBar.install(this)
        network.minutes.hardline.ui.Edge.fit(this)

        val status = findViewById<android.widget.TextView>(R.id.status)
        val line = findViewById<network.minutes.hardline.ui.LineView>(R.id.line)
        // SendWait receives callbacks instead of state. It asks this screen for text and for
        // whether a cancel is allowed. It reports inclusion, a cancel request, or a fresh-nonce
        // request, which drops the stored hold and syncs again.
        sendWait = SendWait(
            a = this,
            status = status,
            line = line,
            includedText = { _, short -> includedLine(short) },
            onIncluded = { afterIncluded(); Unit },
            onFreshNonce = {
                Prefs.clearSolHeld(this, getOwnAddr())
                syncByCall()
            },
            onCancelSend = { cancelHeld() },
            canCancel = { kind == Kind.SEND },
            solStaleText = { staleLine() }
        )

        val title = findViewById<android.widget.TextView>(R.id.title)
        title.text = if (isUsdc) "Send USD Coin on Solana" else "Send Solana"

        // A closed session, an implausible address or a zero amount ends the screen: both the
        // sheet's button and its dismissal call finish. The return leaves solPanel unset.
        val ready = Session.isOpen() && plausibleAddress(destAddress) && amount > 0
        if (!ready) {
            val dlg = network.minutes.hardline.ui.kit.Sheet.info(
                this,
                "This send can't continue",
                "Nothing was sent. Something in this Solana send was missing or not valid. Go back and start the send again.",
                "Go back",
                network.minutes.hardline.ui.kit.Banner.Kind.ERROR
            ) { finish() }
            dlg.onDismiss { finish() }
            return
        }

        try {
            // Renders the sync URL as a 464 by 464 bitmap: set modules become dark pixels and the
            // rest become white (-1). Any exception leaves the image view without a code, and the
            // rest of the screen still builds.
            val syncUrl = getSyncUrl()
            val qr = com.google.zxing.qrcode.QRCodeWriter()
                .encode(syncUrl, com.google.zxing.BarcodeFormat.QR_CODE, 464, 464)
            val bmp = android.graphics.Bitmap.createBitmap(464, 464, android.graphics.Bitmap.Config.RGB_565)
            for (y in 0 until 464) {
                for (x in 0 until 464) {
                    bmp.setPixel(x, y, if (qr[x, y]) android.graphics.Color.parseColor("#050505") else -1)
                }
            }
            val imageView = findViewById<android.widget.ImageView>(R.id.urlqr)
            imageView.setBackgroundColor(-1)
            imageView.setPadding(18, 18, 18, 18)
            imageView.setImageBitmap(bmp)
        } catch (_: Exception) {}

        val addrTv = findViewById<android.widget.TextView>(R.id.addr)
        addrTv.text = getOwnAddr()
        // Copies the address as re-read at tap time, not the text shown in the view.
        addrTv.setOnClickListener {
            network.minutes.hardline.ui.Fx.tick(it)
            network.minutes.hardline.ui.kit.Clip.copy(this, "address", getOwnAddr())
            network.minutes.hardline.ui.kit.Snack.show(this, "Address copied.", network.minutes.hardline.ui.kit.Snack.Kind.SUCCESS)
        }
        // Request code 9 marks the scan. onActivityResult passes its qr extra to onState.
        findViewById<android.widget.Button>(R.id.scanBtn).setOnClickListener { v ->
            network.minutes.hardline.ui.Fx.tick(v)
            startActivityForResult(
                android.content.Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), 9
            )
        }

        // The nonce is fetched by call; the scan button reads a sync code instead.
        findViewById<android.widget.TextView>(R.id.callSyncOr).visibility = android.view.View.GONE
        findViewById<android.widget.Button>(R.id.callSyncBtn).apply {
            visibility = android.view.View.VISIBLE
            setOnClickListener {
                network.minutes.hardline.ui.Fx.tick(it)
                syncByCall()
            }
        }
        // The progress view gets the same syncByCall as its callback.
        network.minutes.hardline.ui.CallSync.installProgress(this, CHAIN_CODE) { syncByCall() }

        network.minutes.hardline.ui.ChainSendUi.finish(
            this, "Solana", sym, amtStr, destAddress, getOwnAddr(), null
        )
        findViewById<android.widget.Button>(R.id.callSyncBtn).text = "Get a nonce by call (10 cents)"
        // needsLine is read again whenever setup gets recorded as done, so this note loses its
        // first-time sentence.
        findViewById<android.widget.TextView>(R.id.syncNote).text = needsLine()

        // Panel for the pending-send notice and the setup step, placed in the
        // send column right below the sync note.
        val column = findViewById<android.widget.LinearLayout>(R.id.sendColumn)
        val panel = network.minutes.hardline.ui.kit.Kit.col(this).apply { visibility = android.view.View.GONE }
        solPanel = panel
        val anchor = findViewById<android.view.View>(R.id.syncNote)
        // Inserting at the note's index plus one keeps the panel directly below syncNote, whatever
        // comes above it in the column.
        val at = column.indexOfChild(anchor) + 1
        column.addView(
            panel, at,
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = Tok.dp(this, 16) }
        )
        // paintHeld touches solPanel, so it must run after the assignment above.
        paintHeld()
        network.minutes.hardline.ui.Fx.stagger(findViewById(R.id.summary), findViewById(R.id.syncNote))
    }

    /**
     * A hardware wallet takes precedence over the seed, and a hardware address of null becomes an
     * empty string. With neither present, the previous result is reused, which is empty if no
     * address was ever resolved.
     */
    private fun getOwnAddr(): String {
        val hw = Session.hw
        ownAddrCache = when {
            hw != null -> hw.address(HwChain.SOL, Session.index) ?: ""
            Session.seed != null -> Sol.address(Session.seed!!, Session.index)
            else -> ownAddrCache
        }
        return ownAddrCache
    }

    /** Web sync page for this wallet's address. */
    private fun getSyncUrl() = "https://kestrel-wallet.example/sync?a=" + getOwnAddr() + "&chain=solana"

    /** Message shown once the call's transaction is included. */
    private fun includedLine(short: String): String = when (kind) {
        Kind.SETUP -> "Solana sending is set up for this wallet. Next, get a nonce by call (10 cents) and send."
        Kind.CANCEL -> "Cancelled. The line advanced your Solana nonce (" + short + "), so the earlier signed send can never go through. Your money has not moved."
        Kind.SEND -> "Sent. The line broadcast the exact transaction you signed to Solana (" + short + "). It can take a few seconds to show at the other end."
    }

    /**
     * Consumes the stored call-sync result for this chain at most once. It is cleared before
     * onState runs, so a second trigger from LiveState or onResume finds nothing.
     */
    private fun pickUpCallSync() {
        if (!::solPanel.isInitialized) return
        val fresh = Prefs.fullFlashResult(this, CHAIN_CODE) ?: return
        Prefs.clearFullFlashResult(this, CHAIN_CODE)
        network.minutes.hardline.ui.kit.Snack.show(this, "Nonce received. Check your send, then place the call.", network.minutes.hardline.ui.kit.Snack.Kind.SUCCESS)
        onState(fresh)
    }

    override fun onActivityResult(rq: Int, res: Int, data: android.content.Intent?) {
        super.onActivityResult(rq, res, data)
        // Request 15 continues with the sync request when CallSync.afterRole returns true. Request
        // 9 is the scan and is handled only on RESULT_OK with data.
        if (rq == 15) { if (network.minutes.hardline.ui.CallSync.afterRole(this)) requestSyncCall() }
        else if (rq == 9 && res == RESULT_OK && data != null) data.getStringExtra("qr")?.let { onState(it) }
    }

    /**
     * Back is swallowed whenever SendWait's interceptLeave returns true.
     */
    override fun onBackPressed() { if (sendWait?.interceptLeave() == true) return; super.onBackPressed() }

    /**
     * Goes no further when CallSync reports no support or ensureRoleThenContinue returns true. The
     * lambda passed to that call carries requestSyncCall. Otherwise the request is placed at once.
     */
    private fun syncByCall() {
        if (!network.minutes.hardline.ui.CallSync.supported(this) ||
            network.minutes.hardline.ui.CallSync.ensureRoleThenContinue(this) { requestSyncCall() }) return
        requestSyncCall()
    }

    /**
     * With CALL_PHONE granted, places the sync request. For USDC the destination goes along as the
     * last argument; for SOL that argument is empty. Otherwise it asks with code 2, and
     * onRequestPermissionsResult repeats the same call on grant.
     */
    private fun requestSyncCall() {
        if (checkSelfPermission(android.Manifest.permission.CALL_PHONE) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            network.minutes.hardline.ui.CallSync.placeRequestCall(
                this, CHAIN_CODE, getOwnAddr(), getSym(), "Solana", 0, if (isUsdc) destAddress else "")
        } else network.minutes.hardline.ui.kit.PermissionGate.request(this, android.Manifest.permission.CALL_PHONE, 2)
    }

    override fun onResume() {
        super.onResume(); live.start()
        // Back from the dialer after place: placed is true and pendingTel is still set, so the
        // reference is shown and pendingTel is cleared. Later resumes, with pendingTel null,
        // return to picking up sync results.
        if (placed && pendingTel != null) {
            findViewById<android.widget.TextView>(R.id.status).text =
                "Keyed to the line. Reference " + reference + "."
            pendingTel = null
        } else {
            pickUpCallSync()
        }
        sendWait?.onResume()
    }

    override fun onPause() {
        super.onPause(); live.stop()
        sendWait?.onPause()
    }

    override fun onRequestPermissionsResult(rq: Int, p: Array<out String>, g: IntArray) {
        // Code 2 comes from requestSyncCall and repeats its arguments exactly.
        if (rq == 2) {
            if (g.isNotEmpty() && g[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                network.minutes.hardline.ui.CallSync.placeRequestCall(
                    this, CHAIN_CODE, getOwnAddr(), getSym(), "Solana", 0, if (isUsdc) destAddress else "")
            return
        }
        // Code 1 comes from placeCallNow. On grant, place dials the stored URI. On denial,
        // pendingTel is cleared, so onResume won't report a reference for a call that was never
        // made.
        if (rq == 1) {
            if (g.isNotEmpty() && g[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) place()
            else {
                network.minutes.hardline.ui.kit.PermissionGate.afterDenial(
                    this, android.Manifest.permission.CALL_PHONE)
                pendingTel = null
                findViewById<android.widget.TextView>(R.id.status).text =
                    "This send needs calling permission to broadcast. Allow it, then place the send again. Nothing has been sent."
            }
        }
    }

    /**
     * Set by placeCallNow: the tel URIs for the compact frame and, when a raw frame exists, for
     * the raw one. pendingTel also serves as the marker onResume checks.
     */
    private var pendingTel: android.net.Uri? = null
    private var pendingRawTel: android.net.Uri? = null
    /**
     * Becomes true at the first dial and is never set back to false.
     */
    private var placed = false

    /** Handles a sync result, whether it came back by call or from a scanned code. */
    private fun onState(result: String) {
        val status = findViewById<android.widget.TextView>(R.id.status)
        val theatre = findViewById<android.view.View>(R.id.theatre)
        // Every refusal also reveals the theatre view, so the status message shows.
        val refuse: (String) -> Unit = { msg ->
            theatre.visibility = android.view.View.VISIBLE
            network.minutes.hardline.ui.ChainSendUi.refuse(this, status, msg)
        }
        // A code that fails to parse, or belongs to another address, is refused before anything is
        // recorded. Only a code that passes both checks reaches ChainSyncBook.
        val sync = SolState.parse(result)
        if (sync == null) {
            refuse("That is not a Solana sync code, so nothing was sent. Get a nonce by call, or on kestrel-wallet.example/sync choose Solana and scan the code it shows.")
            return
        }
        if (!SolState.isForThisWallet(getOwnAddr(), sync)) {
            refuse("That code is for a different wallet, so nothing was sent. Get a nonce by call from this wallet, then send.")
            return
        }
        ChainSyncBook.noteSync(this, CHAIN_CODE, result, getOwnAddr(), 0L)
        // A software session without a seed is refused. Hardware sessions continue with an empty
        // array, which the hardware branch of confirmSend does not read.
        val seed = Session.seed ?: run {
            // A hardware wallet signs on the device, so no seed is needed here.
            if (!Session.isHardware()) {
                refuse("Kestrel locked itself, so nothing was sent. Unlock it and try again.")
                return
            }
            ByteArray(0)
        }

        // Ready leads to signing and Setup2 to the setup panel. Foreign, NoSetup and Legacy end in
        // a refusal with nothing signed.
        when (sync) {
            is SolState.Ready -> confirmSend(sync, seed, refuse)
            is SolState.Setup2 -> showSetup(sync)
            is SolState.Foreign -> refuse("This wallet's Solana nonce address already holds an account that Kestrel did not create, so Solana sending by call cannot be set up. Nothing was sent and your money has not moved. Please contact support: contact@kestrel-wallet.example.")
            is SolState.NoSetup -> refuse("Solana setup by call is not available right now. Nothing was sent and your money has not moved. Please try again later.")
            is SolState.Legacy -> refuse("That is an older Solana code that can no longer be used. Nothing was sent. Tap Get a nonce by call instead.")
        }
    }

    /** Checks a ready nonce against this wallet and its balances, signs, and
     *  asks for confirmation before the call. */
    private fun confirmSend(ready: SolState.Ready, s: ByteArray, fail: (String) -> Unit) {
        // The nonce account in the sync must equal the one derived from this wallet's address.
        // Otherwise nothing is signed and no state changes.
        if (ready.nonceAccount != Sol.nonceAccountAddress(getOwnAddr())) {
            fail("This sync does not match this wallet, so nothing was sent. Get a nonce by call again."); return
        }
        // Setup is recorded as done here, and the note is refreshed so its first-time sentence
        // drops away.
        Prefs.setSolSetupDone(this, getOwnAddr())
        findViewById<android.widget.TextView>(R.id.syncNote).text = needsLine()
        // A hold whose nonce differs from the fresh nonce is dropped. After that, any remaining
        // hold shares the fresh nonce, so replacing depends only on its tag being send.
        var existing = Prefs.solHeld(this, getOwnAddr())
        if (existing != null && existing.nonce != ready.nonceValue) {
            Prefs.clearSolHeld(this, getOwnAddr())
            existing = null
        }
        val replacing = existing != null && existing.nonce == ready.nonceValue && existing.kind == Kind.SEND.tag
        // Repainted after the possible clear, so a dropped hold's notice disappears before the
        // confirm sheet.
        paintHeld()
        val fee = ready.feeLamports

        val rows = mutableListOf(
            "SENDING" to "${formatAmount(amount)} ${getSym()}",
            "TO" to destAddress,
            "NETWORK" to "Solana",
            "NETWORK FEE" to "${formatSol(fee)} SOL"
        )
        val notes = mutableListOf<network.minutes.hardline.ui.ConfirmSend.Note>()

        // Hardware path: every balance check runs first, and signing happens only after the user
        // confirms, inside HwSendBranches. A null lamports skips the SOL balance checks.
        if (Session.isHardware()) {
            val t = ready.token
            if (isUsdc) {
                if (t == null) {
                    fail("This sync did not include your USD Coin. Nothing was sent. Get a nonce by call again."); return
                }
                if (t.balance < amount) {
                    fail("This wallet holds ${formatUsdc(t.balance)} USDC on Solana, less than ${formatUsdc(amount)}. Nothing was sent. Go back and lower the amount."); return
                }
                // Example: a 5000 fee plus 2000000 rent for a missing payee account needs 2005000
                // lamports, shown as 0.002005 SOL. When the payee account exists, only the fee is
                // needed.
                val required = fee + if (t.payeeAccountMissing) t.payeeAccountRent else 0L
                if (ready.lamports != null && ready.lamports!! < required) {
                    fail("Sending USDC also needs ${formatSol(required)} SOL for the network, and this wallet has ${formatSol(ready.lamports!!)} SOL. Nothing was sent. Add a little SOL, then get a nonce again."); return
                }
                if (t.payeeAccountMissing) rows += "PAYEE ACCOUNT" to "${formatSol(t.payeeAccountRent)} SOL, paid once to open the payee's USD Coin account"
            } else {
                // The SOL send needs the amount plus the fee. For example, sending 1000000
                // lamports with a 5000 fee needs 1005000.
                if (ready.lamports != null && ready.lamports!! < amount + fee) {
                    fail("This wallet has ${formatSol(ready.lamports!!)} SOL, not enough for this send and its network fee. Nothing was sent. Go back and lower the amount."); return
                }
            }
            if (replacing) notes += network.minutes.hardline.ui.ConfirmSend.Note(
                "This replaces your earlier unsent send. Both use the same nonce, so only one of them can ever go through.")
            // Read once, so the message builder and the finish builder agree on whether to open
            // the payee account.
            val payeeMissing = t?.payeeAccountMissing ?: false
            // The hardware wallet signs only after the user confirms.
            network.minutes.hardline.ui.ConfirmSend.show(this, rows, "Confirm and place call", notes) {
                HwSendBranches.solana(
                    this,
                    message = { pub ->
                        if (isUsdc) Sol.usdcSendMessageFor(pub, destAddress, amount, payeeMissing, ready.nonceValue)
                        else Sol.solSendMessageFor(pub, destAddress, amount, ready.nonceValue)
                    },
                    finish = { pub, sig ->
                        if (isUsdc) Sol.finishUsdcSend(pub, destAddress, amount, payeeMissing, ready.nonceValue, sig)
                        else Sol.finishSolSend(pub, destAddress, amount, ready.nonceValue, sig)
                    }
                ) { signed ->
                    if (signed.raw.size > 999) {
                        fail("This Solana transaction is too large to broadcast over one call. Nothing was sent."); return@solana
                    }
                    // Fields are set only after the size check passes, so an oversized result
                    // leaves the earlier state alone. The compact form goes in a 0x05 frame and
                    // the raw bytes in a 0x00 frame.
                    lastSigned = signed; lastNonce = ready.nonceValue; kind = Kind.SEND
                    compactFrame = "*" + Hlp.frame(0x05, CHAIN_CODE, signed.compact) + "#"
                    rawFrame = "*" + Hlp.frame(0x00, CHAIN_CODE, signed.raw) + "#"
                    broadcast()
                }
            }
            // Keeps the software path below from ever running for a hardware session.
            return
        }
        // Software path: it signs before the confirm sheet, so a signing failure or balance
        // refusal shows before any confirmation.
        val signed = try {
            when {
                isUsdc -> {
                    val t = ready.token
                    if (t == null) { fail("This sync did not include your USD Coin. Nothing was sent. Get a nonce by call again."); return }
                    if (t.balance < amount) {
                        fail("This wallet holds ${formatUsdc(t.balance)} USDC on Solana, less than ${formatUsdc(amount)}. Nothing was sent. Go back and lower the amount."); return
                    }
                    // A missing USDC payee account costs one-time rent: say so,
                    // in SOL, before the user confirms.
                    val required = fee + if (t.payeeAccountMissing) t.payeeAccountRent else 0L
                    if (ready.lamports != null && ready.lamports!! < required) {
                        fail("Sending USDC also needs ${formatSol(required)} SOL for the network, and this wallet has ${formatSol(ready.lamports!!)} SOL. Nothing was sent. Add a little SOL, then get a nonce again."); return
                    }
                    if (t.payeeAccountMissing) {
                        rows += "PAYEE ACCOUNT" to "${formatSol(t.payeeAccountRent)} SOL, paid once to open the payee's USD Coin account"
                    }
                    Sol.signUsdcSend(s, destAddress, amount, t.payeeAccountMissing, ready.nonceValue, Session.index)
                }
                else -> {
                    // Example: 1000000 lamports held with a 5000 fee gives a maximum of 995000,
                    // shown as 0.000995 SOL. When the fee alone reaches the balance, max is zero
                    // or below and the shorter message is used.
                    if (ready.lamports != null && ready.lamports!! < amount + fee) {
                        val max = ready.lamports!! - fee
                        fail(
                            if (max > 0) "This wallet has ${formatSol(ready.lamports!!)} SOL, so the most it can send is ${formatSol(max)} SOL after the network fee. Nothing was sent. Go back and lower the amount."
                            else "This wallet has ${formatSol(ready.lamports!!)} SOL, not enough for this send and its network fee. Nothing was sent."
                        ); return
                    }
                    Sol.signSolSend(s, destAddress, amount, ready.nonceValue, Session.index)
                }
            }
        } catch (_: Exception) {
            // Any exception from either signing call becomes the generic err_sign message, and no
            // field is changed.
            fail(getString(R.string.err_sign)); return
        }
        // Larger transactions can't be carried by one call.
        if (signed.raw.size > 999) {
            fail("This Solana transaction is too large to broadcast over one call. Nothing was sent."); return
        }

        if (replacing) notes += network.minutes.hardline.ui.ConfirmSend.Note(
            "This replaces your earlier unsent send. Both use the same nonce, so only one of them can ever go through.")
        // These fields are set before the sheet opens. If the sheet is dismissed, they stay filled
        // but nothing is dialed or held; broadcast runs only on confirm.
        lastSigned = signed; lastNonce = ready.nonceValue; kind = Kind.SEND
        compactFrame = "*" + Hlp.frame(0x05, CHAIN_CODE, signed.compact) + "#"
        rawFrame = "*" + Hlp.frame(0x00, CHAIN_CODE, signed.raw) + "#"
        network.minutes.hardline.ui.ConfirmSend.show(this, rows, "Confirm and place call", notes) { broadcast() }
    }

    /** One-time nonce account setup: sign it here, then confirm before the call. */
    private fun confirmSetup(setup: SolState.Setup2) {
        // A hardware session gets only an error snack here, so setup is signed only with a seed.
        if (Session.isHardware()) {
            network.minutes.hardline.ui.kit.Snack.show(
                this,
                "Solana sending isn't available with a hardware wallet yet. Your coins are safe.",
                network.minutes.hardline.ui.kit.Snack.Kind.ERROR
            )
            return
        }
        val s = Session.seed ?: run {
            network.minutes.hardline.ui.kit.Snack.show(
                this,
                "Kestrel locked itself. Unlock it and try again.",
                network.minutes.hardline.ui.kit.Snack.Kind.NEUTRAL
            )
            return
        }
        val signed = try {
            // Signs against the pool nonce from the sync, which then becomes lastNonce for this
            // setup call.
            Sol.signSetup(s, setup.k, setup.poolNonce, setup.rentLamports, Session.index)
        } catch (_: Exception) {
            network.minutes.hardline.ui.kit.Snack.show(
                this,
                getString(R.string.err_setup),
                network.minutes.hardline.ui.kit.Snack.Kind.ERROR
            )
            return
        }
        lastSigned = signed; lastNonce = setup.poolNonce; kind = Kind.SETUP
        compactFrame = "*" + Hlp.frame(0x05, CHAIN_CODE, signed.compact) + "#" // setup goes in compact form only
        // With rawFrame null, placeCallNow builds no raw URI and arm stores no raw fallback.
        rawFrame = null

        // Confirming runs broadcast. The setup reaches place like any send, but place adds no hold
        // for it.
        network.minutes.hardline.ui.ConfirmSend.show(this, listOf(
            "ONE-TIME SETUP" to "Solana sending for this wallet",
            "NETWORK" to "Solana",
            "DEPOSIT" to "${formatSol(setup.rentLamports)} SOL, from your own balance",
            "NETWORK FEE" to "${formatSol(setup.feeLamports)} SOL",
            "CALL" to "10 cents, about a minute and a half"
        ), "Confirm and place call") { broadcast() }
    }

    /** Shows the signed frame being keyed, then places the call. */
    private fun broadcast() {
        findViewById<android.view.View>(R.id.theatre).visibility =
            android.view.View.VISIBLE
        network.minutes.hardline.ui.Fx.stagger(findViewById(R.id.theatre))
        val status = findViewById<android.widget.TextView>(R.id.status)
        status.visibility = android.view.View.VISIBLE
        // Reads the counter without advancing it, and place bumps it only after dialing. A
        // broadcast that never dials, for example after a permission denial, leaves the next
        // broadcast with the same reference.
        reference = Prefs.counter(this)
        // Picked once per broadcast and reused by placeCallNow, place and history.
        lineUsed = DialPlan.pick(this)
        status.text = when (kind) {
            Kind.SETUP -> "One-time setup signed on this phone. Reference " + reference + "."
            Kind.CANCEL -> "Cancel signed on this phone. Reference " + reference + "."
            else -> "Signed on this phone. Reference " + reference + "."
        }
        findViewById<network.minutes.hardline.ui.LineView>(R.id.line).runProgress(1600)
        // Ticks the first 48 characters of the compact frame onto the digits view, then calls
        // placeCallNow when it finishes.
        network.minutes.hardline.ui.Fx.ticker(
            findViewById<android.widget.TextView>(R.id.digits),
            compactFrame.take(48) + "…", 30L
        ) { placeCallNow() }
    }

    /** Cancels an earlier unsent send by using up its nonce with one call. */
    private fun cancelHeld() {
        val hold = Prefs.solHeld(this, getOwnAddr())
        // Prefers the stored hold of any kind. Without one, it falls back to the nonce of this
        // screen's last signing, but only if that signing was a send. An empty result means there
        // is nothing to cancel.
        val nonce = hold?.nonce ?: lastNonce.takeIf { kind == Kind.SEND && it.isNotEmpty() }
        if (nonce.isNullOrEmpty()) {
            network.minutes.hardline.ui.kit.Snack.show(
                this,
                "There is no unsent Solana send to cancel.",
                network.minutes.hardline.ui.kit.Snack.Kind.ERROR
            )
            return
        }
        // Same seed rule as onState: a software session must have a seed, and a hardware session
        // goes on with an empty array that only the software branch would read.
        val s = Session.seed ?: run {
            // A hardware cancel signs its advance on the device, staged behind
            // the same confirm; no host seed is needed.
            if (!Session.isHardware()) {
                network.minutes.hardline.ui.kit.Snack.show(
                    this,
                    "Kestrel locked itself. Unlock it and try again.",
                    network.minutes.hardline.ui.kit.Snack.Kind.NEUTRAL
                )
                return
            }
            ByteArray(0)
        }
        // Nothing is signed until the user confirms. Then the device or the seed signs the nonce
        // advance.
        network.minutes.hardline.ui.kit.Sheet.confirm(
            a = this,
            title = "Cancel the earlier send?",
            message = "This places one call that uses up the nonce your earlier send was signed with, so that send can never go through. If it already went through, nothing changes. The call costs 10 cents and a network fee of 0.000005 SOL.",
            yes = "Cancel it",
            destructive = true,
            cancel = "Keep it"
        ) {
            if (Session.isHardware()) {
                HwSendBranches.solana(
                    this,
                    message = { cancelMessage(nonce, it) },
                    finish = { pub, sig -> finishCancel(nonce, pub, sig) }
                ) { applyCancelSigned(nonce, it) }
            } else signCancel(s, nonce)
        }
    }

    private fun signCancel(s: ByteArray, nonce: String) {
        val signed = try { Sol.signCancel(s, nonce, Session.index) }
        catch (_: Exception) {
            network.minutes.hardline.ui.kit.Snack.show(this, getString(R.string.err_sign), network.minutes.hardline.ui.kit.Snack.Kind.ERROR); return
        }
        // Same order as every signing path: fields, then both frames, then broadcast, which reads
        // compactFrame for the ticker.
        lastSigned = signed; lastNonce = nonce; kind = Kind.CANCEL
        compactFrame = "*" + Hlp.frame(0x05, CHAIN_CODE, signed.compact) + "#"
            rawFrame = "*" + Hlp.frame(0x00, CHAIN_CODE, signed.raw) + "#"
        broadcast()
    }

    /** Unsigned nonce-advance message for the hardware signer. */
    private fun cancelMessage(nonce: String, signerPubkey: ByteArray) =
        Sol.cancelMessageFor(signerPubkey, nonce)

    /** Builds the signed nonce-advance from the hardware signature. */
    private fun finishCancel(nonce: String, signerPubkey: ByteArray, signature: ByteArray): Sol.Signed =
        Sol.finishCancel(signerPubkey, nonce, signature)

    /**
     * Hardware counterpart of the end of signCancel. It receives the signed advance from
     * HwSendBranches after the device signs.
     */
    private fun applyCancelSigned(nonce: String, signed: Sol.Signed) {
        lastSigned = signed; lastNonce = nonce; kind = Kind.CANCEL
        compactFrame = "*" + Hlp.frame(0x05, CHAIN_CODE, signed.compact) + "#"
        rawFrame = "*" + Hlp.frame(0x00, CHAIN_CODE, signed.raw) + "#"
        broadcast()
    }

    private fun placeCallNow() {
        findViewById<android.widget.TextView>(R.id.status).text = "Placing the call now. The call is the send, so keep it open until you hear the result."
        // Builds tel: with the line, two commas and the frame; the commas are dial pauses before
        // the frame is keyed. Uri.encode leaves commas, stars and pluses as they are but escapes #
        // as %23, so the closing # is not read as a URI fragment.
        pendingTel = android.net.Uri.parse("tel:" + android.net.Uri.encode(lineUsed + ",," + compactFrame, ",*+"))
        pendingRawTel = rawFrame?.let { android.net.Uri.parse("tel:" + android.net.Uri.encode(lineUsed + ",," + it, ",*+")) }
        // After a 500 ms delay, dials if CALL_PHONE is held. Otherwise it asks with code 1 and
        // continues in onRequestPermissionsResult.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            if (checkSelfPermission(android.Manifest.permission.CALL_PHONE) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED) place()
            else network.minutes.hardline.ui.kit.PermissionGate.request(this, android.Manifest.permission.CALL_PHONE, 1)
        }, 500)
    }

    private fun place() {
        // Needs both a prepared URI and a signed transaction. If either is missing, it returns
        // before dialing or recording anything.
        val u = pendingTel ?: return; val signed = lastSigned ?: return
        network.minutes.hardline.ui.kit.CallGate.dial(this, u)

        // The counter advances only after dialing, so the next broadcast gets a new reference.
        Prefs.bumpCounter(this)
        when (kind) {
            Kind.SETUP -> History.addSync(this, "Solana", "Solana setup", lineUsed)
            Kind.CANCEL -> History.addSync(this, "Solana", "Solana cancel", lineUsed)
            Kind.SEND -> History.addSend(
                this, destAddress, "${formatAmount(amount)} ${getSym()}", reference, lineUsed,
                "Solana", signed.txid)
        }
        if (kind != Kind.SETUP) {
            // Sends and cancels keep a hold on their nonce until the result is known.
            Prefs.setSolHeld(
                this, getOwnAddr(), lastNonce, kind.tag, signed.sigHex)
        }
        // Together with pendingTel, this sets the status onResume shows on return from the call.
        placed = true
        val rawTel = pendingRawTel
        arm(u, rawTel, signed)
        // SendWait gets the compact URI, the signature hex, the reference and the raw URI.
        // Whenever it redials some URI d, arm records d again.
        sendWait?.placed(u, signed.sigHex, reference, rawTel) { d ->
            // The raw fallback only applies to the compact number it belongs to.
            arm(d, if (rawTel == null || d != u) null else rawTel, signed)
        }
        // The pending-send notice or setup panel is hidden once a call is under way.
        solPanel.visibility = android.view.View.GONE
    }

    /** Records the pending confirmation and what to redial for this call. */
    private fun arm(redial: android.net.Uri, rawTel: android.net.Uri?, signed: Sol.Signed) {
        // Records the signature to confirm, the URI to redial and the raw fallback, passing null
        // through when there is no raw frame.
        Prefs.setPendingConfirm(this, signed.sigHex, "Solana")
        Prefs.setPendingConfirmScope(this, 0, "")
        Prefs.setRedial(this, redial.toString())
        Prefs.setRawFallback(this, rawTel?.toString())
    }

    /** Runs once the call's transaction is included. */
    private fun afterIncluded() {
        when (kind) {
            // Setup: records it as done, refreshes the note and shows the sync button that
            // showSetup hid. Send or cancel: the nonce has been used, so the hold is removed.
            Kind.SETUP -> {
                Prefs.setSolSetupDone(this, getOwnAddr())
                findViewById<android.widget.TextView>(R.id.syncNote).text = needsLine()
                findViewById<android.widget.Button>(R.id.callSyncBtn).visibility =
                    android.view.View.VISIBLE
            }
            Kind.SEND, Kind.CANCEL ->
                Prefs.clearSolHeld(this, getOwnAddr())
        }
    }

    /**
     * Returns null for sends, so SendWait gets no stale message for them, only for setups and
     * cancels.
     */
    private fun staleLine() = when (kind) {
        Kind.SETUP -> "Nothing was sent, and your money has not moved. Another setup used that slot first. Get a fresh nonce by call, and the setup will be offered again."
        Kind.CANCEL -> "Nothing more was needed. Your Solana nonce had already moved on, so the earlier send either went through already or can no longer go through. Read your balance to see which."
        Kind.SEND -> null
    }

    private fun formatAmount(lamportsOrUnits: Long) =
        if (isUsdc) formatUsdc(lamportsOrUnits) else formatSol(lamportsOrUnits)

    /**
     * The first-time sentence is appended until Prefs records setup as done for this address.
     */
    private fun needsLine() = "Solana sends use a nonce: a one-use value from the network that keeps your signed send valid while the call carries it. Get one by call, then send. Total: 20 cents (nonce 10, send 10)." + (if (Prefs.solSetupDone(this, getOwnAddr())) "" else " The first time, the call may ask for a one-time setup instead (one more call, 10 cents).")

    /** Shows the notice and cancel button for an earlier send that has no
     *  result yet; hides the panel otherwise. */
    private fun paintHeld() {
        // Rebuilt from scratch each call. Only a hold tagged send gets the notice, so a held
        // cancel leaves the panel hidden.
        solPanel.removeAllViews()
        val hold = Prefs.solHeld(this, getOwnAddr())
        if (hold == null || hold.kind != Kind.SEND.tag) { solPanel.visibility = android.view.View.GONE; return }
        val C = network.minutes.hardline.ui.kit.Kit
        val group = C.group(this)
        val p = Tok.dp(this, 16)
        val body = C.col(this).apply {
            setPadding(p, Tok.dp(this@SolanaSendActivity, 14), p, Tok.dp(this@SolanaSendActivity, 14))
            addView(C.text(this@SolanaSendActivity, "An earlier send has no result yet", Tok.Type.BODY_L))
            addView(C.text(this@SolanaSendActivity, "A new send signed with the same nonce replaces it: only one of them can ever go through. To stop the earlier one without sending anything, cancel it.", Tok.Type.BODY_S, Tok.MUTED), C.matchWrap(6, this@SolanaSendActivity))
        }
        group.addView(body)
        group.addView(C.divider(this))
        // The button runs cancelHeld, which reads the same stored hold to find the nonce.
        val cancel = C.textButton(this, "Cancel the earlier send (10 cents)") {
            network.minutes.hardline.ui.Fx.tick(it)
            cancelHeld()
        }
        cancel.setPadding(p, cancel.paddingTop, p, cancel.paddingBottom)
        group.addView(cancel)
        solPanel.addView(group)
        solPanel.visibility = android.view.View.VISIBLE
    }

    /** Shows the one-time setup step with what it costs. */
    private fun showSetup(setup: SolState.Setup2) {
        Prefs.clearSolHeld(this, getOwnAddr())
        // Example: 1500000 rent plus a 5000 fee makes 1505000 lamports. A wallet with 1000000 is
        // short, so the caution banner shows and the button is disabled at 0.4 opacity.
        val total = setup.rentLamports + setup.feeLamports
        solPanel.removeAllViews()
        val C = network.minutes.hardline.ui.kit.Kit
        val m = Tok.dp(this, 16)
        val body = C.col(this).apply {
            setPadding(
                m,
                Tok.dp(this@SolanaSendActivity, 16),
                m,
                Tok.dp(this@SolanaSendActivity, 14)
            )
            addView(C.text(this@SolanaSendActivity, "Set up Solana sending", Tok.Type.TITLE))
            addView(
                C.text(
                    this@SolanaSendActivity,
                    "Before its first send, this wallet needs a nonce account on Solana: a small account that holds the one-use value each send is signed against. You do this once per wallet, with one call of about a minute and a half. It is created with your own SOL and only this wallet controls it.",
                    Tok.Type.BODY_S,
                    Tok.MUTED
                ),
                C.matchWrap(6, this@SolanaSendActivity)
            )
        }
        val rows = listOf(
            C.kvRow(this, "Deposit held by Solana", "${formatSol(setup.rentLamports)} SOL"),
            C.kvRow(this, "Network fee", "${formatSol(setup.feeLamports)} SOL"),
            C.kvRow(this, "Call", "10 cents"),
            C.kvRow(this, "Your SOL", "${formatSol(setup.lamports)} SOL")
        )
        val g = C.group(this).also { it.addView(body) }
        rows.forEach {
            g.addView(C.divider(this))
            it.setPadding(m, it.paddingTop, m, it.paddingBottom)
            g.addView(it)
        }
        solPanel.addView(g)
        // The same total decides both the note or banner and whether the setup button is enabled.
        val affordable = setup.lamports >= total
        val note = if (affordable) C.text(this, "The deposit stays in your nonce account, and Solana returns it if the account is ever closed. After the setup, get a nonce and send.", Tok.Type.BODY_S, Tok.MUTED)
            else network.minutes.hardline.ui.kit.Banner.view(
                this,
                network.minutes.hardline.ui.kit.Banner.Kind.CAUTION,
                "Not enough SOL for the setup yet",
                "This wallet has ${formatSol(setup.lamports)} SOL. The setup needs at least ${formatSol(total)} SOL. Add SOL to this wallet first, then get a nonce by call again."
            )
        solPanel.addView(note, C.matchWrap(12, this))
        val setupBtn = C.primary(this, "Set up Solana sending (10 cents)") {
            network.minutes.hardline.ui.Fx.tick(it)
            confirmSetup(setup)
        }.apply {
            isEnabled = affordable
            alpha = if (affordable) 1f else 0.4f
        }
        solPanel.addView(
            setupBtn,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = Tok.dp(this, 16) }
        )
        solPanel.visibility = android.view.View.VISIBLE
        // The sync button stays hidden while setup is offered. afterIncluded shows it again once
        // the setup call is included.
        findViewById<android.widget.Button>(R.id.callSyncBtn).visibility = android.view.View.GONE
        network.minutes.hardline.ui.Fx.stagger(solPanel)
    }
}
