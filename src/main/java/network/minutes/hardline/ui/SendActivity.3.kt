package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import network.minutes.hardline.R
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.store.AddressBook
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.InFlight
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.EchoWait
import network.minutes.hardline.ui.kit.ExplorerQr
import network.minutes.hardline.ui.kit.Holdings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

class SendActivity : Activity() {

    enum class Stage { RECIPIENT, AMOUNT, CALL }
    private var stage = Stage.RECIPIENT
    private var reference = 0
    private var callPhase: String? = null
    private lateinit var asset: SendItem

    private var placedAt = 0L

    private var pendingTel: Uri? = null
    private var explorerHost: LinearLayout? = null

    private var acctMemo: String? = null
    private var acctMemoFor: String? = null

    private var startOverOnPrimary = false
    private var retryOnPrimary = false

    private var topUpOnPrimary = false

    private var balanceOnPrimary = false

    private var builtFrame: String? = null
    private var builtTxid: String? = null

    private var lineUsed = ""

    private var callSettled = false
    private val triedGateways = ArrayList<String>()

    private var lastTo = ""
    private var lastAmt = ""

    private fun goAmount() {
        val to = findViewById<EditText>(R.id.payee).text.toString()
        RecipientPicker.familyOf(asset)?.let { PayeeUi.setExpected(Triple(it, asset.network, to)) }
        val known = RecipientPicker.familyOf(asset)?.let { fam ->
            AddressBook.listFor(this, fam).firstOrNull { it.address.equals(to, true) }
        }
        findViewById<TextView>(R.id.amountTo).text =
            "To ${known?.label?.takeIf { it.isNotBlank() }?.let { "$it · " } ?: ""}${Kit.short(to, 8, 6)}"
        findViewById<TextView>(R.id.amountTitle).text = "Send ${asset.symbol}"
        showStage(Stage.AMOUNT)
    }

    /**
     * Any failure reading holdings is treated as no holding.
     */
    private fun held(symbol: String, network: String): Holdings.H? = try {
        Holdings.all(this).firstOrNull { it.ticker.equals(symbol, true) && it.network == network }
    } catch (_: Exception) { null }

    private fun keyToGateway(gateway: String) {
        // With no signed frame there is nothing to key, so the stage, phase and gateway list stay
        // untouched.
        val frame = builtFrame ?: return
        lineUsed = gateway
        if (!triedGateways.contains(gateway)) triedGateways.add(gateway)

        // The txid and its scope are recorded before any dialing, so they are stored even if the
        // call never connects.
        builtTxid?.let { Prefs.setPendingConfirm(this, it, asset.network) }

        // Only NATIVE and ERC20 sends carry a chain id and wallet address as scope. Every other
        // kind stores 0 and an empty address.
        if (asset.kind == SendKind.NATIVE || asset.kind == SendKind.ERC20) {
            Prefs.setPendingConfirmScope(this, asset.chainId, Session.address ?: Prefs.address(this) ?: "")
        } else {
            Prefs.setPendingConfirmScope(this, 0L, "")
        }
        val status = findViewById<TextView>(R.id.status)
        val digits = findViewById<TextView>(R.id.digits)
        val line = findViewById<LineView>(R.id.line)

        showStage(Stage.CALL)
        callPhase = "placing"
        placedAt = 0L

        findViewById<View>(R.id.callSave).visibility = View.GONE
        callState("Signed on this phone", null, false)
        track(1)
        findViewById<TextView>(R.id.callRef).text =
            "$lastAmt ${asset.symbol} to ${Kit.short(lastTo, 8, 6)} · Reference $reference"
        status.text = "Signed on this device. Reference $reference. Line $lineUsed."
        line.runProgress(1600)
        // Only the first 48 characters of the frame are animated. Dialing starts once the
        // animation completes.
        Fx.ticker(digits, "${frame.take(48)}…", 30) {
            status.text = "The call is the broadcast. Placing it now."
            callState("Placing the call", null, false)
            // Commas in a tel URI are dialing pauses, so the frame is keyed as tones after the
            // line answers. The URI is kept in a field so it is still there if the permission
            // prompt is shown instead of calling place() now.
            pendingTel = Uri.parse("tel:" + Uri.encode("${lineUsed},,$frame", ",*+"))
            Handler(Looper.getMainLooper()).postDelayed({
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED) place()
                else PermissionGate.request(this, Manifest.permission.CALL_PHONE, 1)
            }, 500)
        }
    }

    /** The held amount for this ticker and network, and when it was read. */
    private fun lastRead(symbol: String, network: String): Pair<BigDecimal, Long?>? {
        val h = held(symbol, network) ?: return null
        // Thousands separators are stripped, so "1,234.50" becomes 1234.50. Text that still fails
        // to parse makes the whole result null, not zero.
        val amount = h.amount.replace(",", "").trim().toBigDecimalOrNull() ?: return null
        return amount to h.at
    }

    /**
     * Checks run in order: balance, top-up, start-over, then retry or reset of a settled call. The
     * first one that matches wins.
     */
    private fun leaveCall() {
        if (balanceOnPrimary) {
            balanceOnPrimary = false
            openBalance()
            return
        }
        if (topUpOnPrimary) {
            EchoWait.openTopUp(this)
            return
        }
        if (startOverOnPrimary) {
            // After the discard is confirmed, the frame is dropped and retry is armed. The
            // recursive call then returns to the amount stage if the call had settled, else to the
            // recipient.
            SendWait.confirmDiscard(this, "payment") {
                builtFrame = null
                builtTxid = null
                showCallAgain(false)
                InFlight.clearFor(this, "SendActivity")
                startOverOnPrimary = false
                retryOnPrimary = true
                leaveCall()
            }
            return
        }
        // A settled call leaves an empty phase, unlike the null a fresh activity starts with.
        if (callSettled) callPhase = ""

        if (callSettled && retryOnPrimary) {
            callSettled = false
            retryOnPrimary = false
            showStage(Stage.AMOUNT)
            return
        }

        // The amount is only cleared after a settled call, so backing out mid-call keeps it.
        if (callSettled) {
            findViewById<EditText>(R.id.amount).setText("")
            callSettled = false
        }
        showStage(Stage.RECIPIENT)
    }

    private fun onLive() {

        maybeShowInclusionResult()

        // During a call the result handler above owns the screen, so paint is skipped.
        if (stage != Stage.CALL) paint()
    }

    private fun maybeOfferSaveRecipient() {

        if (!canOfferSave()) return
        val family = RecipientPicker.familyOf(asset) ?: return
        val addr = lastTo.trim()
        RecipientPicker.promptLabel(this, "Save recipient", addr) { label ->
            AddressBook.add(this, AddressBook.R(label, addr, family))
            Snack.show(this, "Recipient saved")
            paintSaved()
        }
    }

    private fun maybeShowInclusionResult() {
        val state = Prefs.confirmResultState(this) ?: return

        val net = Prefs.confirmResultNet(this).ifEmpty { "the network" }
        val fullTxid = Prefs.confirmResultTxid(this)
        // Long ids are shortened to the first 8 and last 6 characters. A 64-character hash shows
        // as 8…6, and 14 or fewer are shown whole.
        val txid = fullTxid.let {
            if (it.length > 14) "${it.take(8)}…${it.takeLast(6)}" else it
        }

        val status = findViewById<TextView>(R.id.status)
        val line = findViewById<LineView>(R.id.line)

        // A built transaction counts as ours when the result names no txid or the same txid,
        // compared case-insensitively.
        val ownTx = builtTxid != null &&
            (fullTxid.isEmpty() || fullTxid.equals(builtTxid, true))

        // The stage is treated as freshly shown only when the result arrives while another stage
        // is up.
        val freshArrival = stage != Stage.CALL

        showStage(Stage.CALL, freshArrival)
        // Only "resending" keeps the call open as "waiting". Every other state, including unknown
        // ones, settles it.
        callPhase = if (state == "resending") "waiting" else "settled"

        showCallAgain(false)
        when (state) {
            "included" -> {
                status.text = "Sent. The line broadcast the exact transaction you signed to $net " +
                    "($txid). It can take a few minutes to show at the other end."
                callState("Sent", Kit.Status.CONFIRMED, true)
                overlay.hide()

                explorerHost?.let { host ->
                    host.removeAllViews()
                    val exNet = Prefs.confirmResultNet(this).ifEmpty { asset.network }
                    val exTx = fullTxid.ifEmpty { builtTxid ?: "" }
                    ExplorerQr.view(this, exNet, exTx)?.let {
                        host.addView(it)
                        host.visibility = View.VISIBLE
                    } ?: run { host.visibility = View.GONE }
                }
                track(3)
                line.runProgress(1)
                Fx.confirm(status)
                Fx.confirmTone()

                if (lineUsed.isNotBlank()) DialPlan.recordOutcome(this, lineUsed, true)
                paint()
                findViewById<View>(R.id.callSave).visibility =
                    if (ownTx && canOfferSave()) View.VISIBLE else View.GONE

                // The frame is dropped only after an inclusion of our own txid, so Call again
                // cannot resend a landed payment.
                if (ownTx) { builtFrame = null; builtTxid = null }
            }
            "resend-exhausted" -> {
                status.text = "The line couldn't read the payment clearly, even after your phone " +
                    "called again. Nothing was sent and your money has not moved. Tones can " +
                    "get blurred on the way, often on long international routes. Call again: " +
                    "it sends the same signed payment, so it can only land once."
                callState("Not sent", Kit.Status.NOT_SENT, true, "Start over")
                track(2, true)
                Fx.reject(status)
                // Call again needs our own result and a kept frame. It redials the same signed
                // frame, never a new one.
                showCallAgain(ownTx && builtFrame != null)

                if (lineUsed.isNotBlank()) DialPlan.recordOutcome(this, lineUsed, false)

                paint()
            }
            "no-credit" -> {
                status.text = "Nothing was sent, and your money has not moved. The line found no " +
                    "prepaid credit for this wallet. Add credit at linehub.example/topup, then tap " +
                    "Call again: it sends this same payment."
                callState("No credit. Nothing was sent.", Kit.Status.NOT_SENT, true, "Top up")
                track(2, true)
                Fx.reject(status)
                showCallAgain(ownTx && builtFrame != null)

            }
            "maintenance" -> {
                status.text = "LINEHUB is down for maintenance. Your payment was not sent. Please " +
                    "try again later. linehub.example has the latest news. No credit was used."
                callState("LINEHUB is down for maintenance. Nothing was sent.", Kit.Status.NOT_SENT, true)
                track(2, true)
                Fx.reject(status)
                showCallAgain(ownTx && builtFrame != null)
            }
            "nonce-fixed" -> {
                status.text = "Nothing was sent, and your money has not moved. $net had already " +
                    "moved past this payment's place in line, so it needs signing again. Tap " +
                    "Try again, check it and place it."
                callState("Not sent", Kit.Status.NOT_SENT, true, "Try again")
                track(2, true)
                Fx.reject(status)

                // The place in line is used, so the frame cannot be resent. It is dropped and must
                // be signed again.
                if (ownTx) { builtFrame = null; builtTxid = null }
                paint()
            }
            "resending" -> {
                status.text = "The line asked for the payment again, so it is redialling the same " +
                    "signed payment now. It can only ever land once, so nothing is sent twice."
                callState("Sending again", Kit.Status.RESENDING, false)
                track(1)
            }
            else -> {
                status.text = "A result came back for a different transaction. Your money is " +
                    "safe. Read your balance to see whether this payment went through before " +
                    "you send again."
                callState("Check your balance", Kit.Status.CHECK, true)
                showCallAgain(ownTx && builtFrame != null)

            }
        }
        // History is only touched for our own send that has a reference above zero.
        if (ownTx && reference > 0) History.setSendStatus(this, reference, state)
        // The result is cleared once handled, so a later onLive does not show it twice.
        Prefs.clearConfirmResult(this)

        if (ownTx) {
            // The in-flight record takes the literal "resending", not the "waiting" phase set
            // above.
            persistInFlight(if (state == "resending") "resending" else callPhase)
        }
    }

    private fun moreWays() {
        val sheet = Sheet(this, "More ways to send")
        val body = sheet.body

        val items = ArrayList<View>()
        fun way(icon: Int, title: String, body2: String, go: () -> Unit) {
            items += Kit.row(this).apply {
                minimumHeight = Tok.dp(this@SendActivity, 64)
                setPadding(Tok.dp(this@SendActivity, 20), Tok.dp(this@SendActivity, 10),
                    Tok.dp(this@SendActivity, 12), Tok.dp(this@SendActivity, 10))
                addView(Kit.icon(this@SendActivity, icon, Tok.TEXT))
                addView(Kit.col(this@SendActivity).apply {
                    addView(Kit.text(this@SendActivity, title, Tok.Type.BODY_L))
                    addView(Kit.text(this@SendActivity, body2, Tok.Type.BODY_S, Tok.MUTED),
                        Kit.matchWrap(2, this@SendActivity))
                }, Kit.weight().apply { leftMargin = Tok.dp(this@SendActivity, 16) })
                addView(Kit.icon(this@SendActivity, R.drawable.ic_chevron, Tok.DIM, 16))
                setBackgroundResource(R.drawable.row_bg)
                contentDescription = "$title. $body2"
                setOnClickListener { Fx.tick(it); sheet.dismiss(); go() }
            }
        }

        // Batch sending is not offered in hardware sessions.
        if (!Session.isHardware()) way(R.drawable.ic_batch, "Send to many",
            "A list of payments, placed as calls one after another") {
            startActivity(Intent(this, BatchSendActivity::class.java)) }
        way(R.drawable.ic_carry, "Carry a signed transaction",
            "Broadcast one signed on another device") {
            startActivity(Intent(this, AuthorizeActivity::class.java)) }

        Kit.addGroup(body, Kit.groupList(this, items, 56), 4)
        sheet.show()
    }

    private fun openSmartAccountSend() {
        startActivity(Intent(this, SmartAccountSendActivity::class.java))
    }

    private fun openRailImport() {
        startActivity(Intent(this, RailImportActivity::class.java))
    }

    private fun notePickedMemo(family: String, address: String) {
        // Keeps a memo saved for the picked recipient, together with the address it belongs to.
        if (AddressBook.memoKind(family) == null || family == "xrp") {
            acctMemo = null
            acctMemoFor = null
        } else {
            acctMemo = savedMemo(family, address)
            // The address is only kept alongside a found memo, trimmed, so the two are set or
            // cleared together.
            acctMemoFor = if (acctMemo != null) address.trim() else null
        }
    }
}
