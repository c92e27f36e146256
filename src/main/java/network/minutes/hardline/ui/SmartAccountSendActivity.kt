/*
 * Collects a smart-account transfer, signs it as a UserOperation and hands the signed frame to the
 * phone dialer as a tel URI. The review() method validates the form and encodes the call data. It
 * then passes fixed gas limits and the imported fees to SmartAccountOp.build and shows
 * ConfirmSend. Only confirming stores builtFrame and builtOpid and calls keyToGateway.
 * keyToGateway picks a line, builds pendingTel and, after a short delay, either calls place() or
 * asks for CALL_PHONE. place() dials and records history, then hands the call to SendWait;
 * onResume and the permission callback report the result and clear pendingTel.
 */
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
import android.widget.EditText
import android.widget.TextView
import java.math.BigDecimal
import java.math.BigInteger
import network.minutes.hardline.crypto.Erc20
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.SmartAccountOp
import network.minutes.hardline.hlp.TokenRegistry
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Snack

// Builds and signs a UserOperation for a smart account the user controls.
// The call is placed from the local dialer and the line relays the
// operation to a bundler. The account pays its own gas.
class SmartAccountSendActivity : Activity() {
    private lateinit var networkRow: TextView
    private lateinit var tokenRow: TextView
    private lateinit var typeRow: TextView
    private lateinit var sender: EditText
    private lateinit var recipient: EditText
    private lateinit var amount: EditText
    private lateinit var nonce: EditText
    private lateinit var maxFee: EditText
    private lateinit var maxPrio: EditText
    private lateinit var paymaster: EditText
    private lateinit var status: TextView
    private var sendWait: SendWait? = null
    /**
     * The `!!` throws at construction if EvmChains has no entry for this id.
     */
    private var chain: EvmChains.Chain = EvmChains.byId(8453)!!
    /**
     * `first` throws NoSuchElementException if the registry holds no matching entry.
     */
    private var token: TokenRegistry.Token =
        TokenRegistry.all.first { it.symbol == "USDC" && it.chainId == 8453L }
    /**
     * Chooses between the token path and the native path in review(), and decides whether the
     * token row is visible.
     */
    private var isToken = false
    /**
     * Set by keyToGateway and read by place(), which does nothing while it is null. onResume or a
     * permission denial clears it.
     */
    private var pendingTel: Uri? = null
    /**
     * This and builtOpid are set only in the confirm callback, so keyToGateway returns early until
     * an operation has been confirmed.
     */
    private var builtFrame: String? = null
    private var builtOpid: String? = null
    /**
     * The line last keyed, written to history. SendWait's confirm callback records a success for
     * it unless it is blank.
     */
    private var lineUsed: String = ""
    /**
     * Lines used since the last confirm, passed to DialPlan.pickBest. Each new confirm empties it.
     */
    private val triedGateways = ArrayList<String>()

    private lateinit var fk: FormKit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup stops before any view exists when the lock guard bounces. A hardware session
        // finishes the activity outright.
        if (LockGuard.bounced(this)) return
        if (Session.isHardware()) { finish(); return }
        // FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps view.
        window.setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE)
        if (Session.seed == null) {
            startActivity(Intent(this, LaunchActivity::class.java)); finish(); return
        }
        fk = FormKit(this)
        setContentView(fk.root)
        DialPlan.warmSimCountry(this)

        fk.title("Smart account send")
        fk.note("Build and sign a UserOperation for a smart account you control. The line relays it to a bundler; the account pays its own gas. Import the account's nonce and gas from your quote.")

        fk.label("Network")
        // After a network change, prefillGas only fills fee fields that are empty, so fees typed
        // for the previous chain stay in place.
        networkRow = fk.picker(chain.name) {
            NetworkPicker.show(this, "Network", EvmChains.ALL, chain.chainId) { c ->
                chain = c; networkRow.text = c.name
                prefillGas()
            }
        }

        fk.label("Smart account address (sender)")
        sender = fk.field("0x…", InputType.TYPE_CLASS_TEXT, true)

        fk.label("Send")
        typeRow = fk.picker("Native coin") {
            // Only index 1 selects the token path; any other index means native coin.
            FormKit.choose(this, "Send", listOf("Native coin", "Token")) { i ->
                isToken = i == 1
                typeRow.text = if (isToken) "Token" else "Native coin"
                tokenRow.visibility = if (isToken) View.VISIBLE else View.GONE
            }
        }
        fk.label("Token"); tokenRow = fk.picker("${token.symbol} · ${token.name}") { chooseToken() }
        tokenRow.visibility = View.GONE

        fk.label("Recipient")
        recipient = fk.field("0x…", InputType.TYPE_CLASS_TEXT, true)
        fk.label("Amount")
        amount = fk.field("0.0", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)

        fk.label("Account nonce, imported")
        nonce = fk.field("0", InputType.TYPE_CLASS_NUMBER, false, "0")
        fk.label("Max fee per gas, wei")
        maxFee = fk.field("imported", InputType.TYPE_CLASS_NUMBER)
        fk.label("Max priority fee per gas, wei")
        maxPrio = fk.field("imported", InputType.TYPE_CLASS_NUMBER)
        fk.label("Paymaster data, optional hex")
        paymaster = fk.field("0x  (empty = self-gassed)", InputType.TYPE_CLASS_TEXT, true)
        fk.note("Leave the paymaster empty for a self-gassed operation. Gas limits use safe defaults (call 120000, verification 200000, pre-verification 60000).", 6)

        fk.button("Review and place call") { review() }
        status = fk.status()
        // The first lambda formats the confirmation message. The second records a successful
        // outcome for lineUsed.
        sendWait = SendWait(this, status, null, "operation",
            { net, short -> "Confirmed on $net. The bundler relayed the exact operation you signed ($short)." },
            { if (lineUsed.isNotBlank()) DialPlan.recordOutcome(this, lineUsed, true) })
        // Runs last because it writes into maxFee and maxPrio, which must already exist.
        prefillGas()
    }

    private fun chooseToken() {
        // The dialog shows this filtered list, so the index it returns points into the same list.
        val list = TokenRegistry.all.filter { it.chainId == chain.chainId }
        FormKit.choose(this, "Token", list.map { "${it.symbol} · ${it.name}" }) { i ->
            token = list[i]; tokenRow.text = "${token.symbol} · ${token.name}"
        }
    }

    private fun review() {
        // While SendWait is holding, review is deferred through its leave interception and run
        // again afterwards.
        sendWait?.let { if (it.holding()) { it.interceptLeaveThen { review() }; return } }
        val s = sender.text.toString()
        if (!Hlp.isValidEvm(s)) { toast("Enter a valid smart account address."); return }
        val r = recipient.text.toString()
        if (!Hlp.isValidEvm(r)) { toast("Enter a valid recipient address."); return }
        // The nonce and both fees must parse as whole numbers. Otherwise an error snack is shown
        // and nothing is built.
        val n = nonce.text.toString().trim().toBigIntegerOrNull() ?: run { toast("Enter the account nonce."); return }
        val mf = maxFee.text.toString().trim().toBigIntegerOrNull() ?: run { toast("Enter max fee per gas (wei)."); return }
        val mp = maxPrio.text.toString().trim().toBigIntegerOrNull() ?: run { toast("Enter max priority fee per gas (wei)."); return }
        // For example, a max fee of 100 with a priority fee of 150 is rejected; equal values pass.
        if (mp > mf) { toast("Priority fee cannot exceed max fee."); return }
        val pm = try {
            val t = paymaster.text.toString().trim()
            // An empty field or a bare "0x" gives zero paymaster bytes. Anything else goes through
            // Hlp.hex, and a thrown exception becomes the error snack.
            if (t.isEmpty() || t == "0x") ByteArray(0) else Hlp.hex(t)
        } catch (e: Exception) { toast("Paymaster data is not valid hex."); return }

        // Changing network does not reset the chosen token, so this catches a token left over from
        // another chain.
        if (isToken && token.chainId != chain.chainId) { toast("Choose a token on this network."); return }
        val rows = ArrayList<Pair<String, String>>()
        val callData: ByteArray
        if (isToken) {
            val units = try {
                Erc20.scaleAmount(BigDecimal(amount.text.toString().trim()), token.decimals)
            } catch (e: Exception) { toast("Enter a valid amount."); return }
            val tokenAddr = Hlp.hex(token.contract)
            val inner = Erc20.transferCalldata(Hlp.hex(r), units)
            // The smart account calls the token contract with zero value and an ERC-20 transfer as
            // the inner data.
            callData = SmartAccountOp.executeCalldata(tokenAddr, BigInteger.ZERO, inner)
            rows.add("SEND" to "${amount.text} ${token.symbol}")
            rows.add("Token" to "${token.symbol}  ${token.contract}")
        } else {
            val wei = try {
                // Shifts the amount 18 places: "0.5" gives 500000000000000000. More than 18
                // decimals leaves a fraction, so toBigIntegerExact throws and the snack is shown.
                BigDecimal(amount.text.toString().trim()).movePointRight(18).toBigIntegerExact()
            } catch (e: Exception) { toast("Enter a valid amount."); return }
            val dest = Hlp.hex(r)
            // Native value goes straight to the recipient with empty inner data.
            callData = SmartAccountOp.executeCalldata(dest, wei, ByteArray(0))
            rows.add("SEND" to "${amount.text} (native)")
        }
        rows.add("TO" to r)
        rows.add("Network" to chain.name)
        rows.add("NONCE" to n.toString())
        rows.add("BROADCAST" to "10 cents from prepaid credit, plus your usual airtime")

        // The three limits are fixed and listed in the same order as the form note: call,
        // verification, pre-verification.
        val limits = SmartAccountOp.GasParams(n,
            BigInteger.valueOf(120_000), BigInteger.valueOf(200_000), BigInteger.valueOf(60_000),
            mf, mp, pm)
        // Signs with the session private key. The result carries the frame, the userOpHash and the
        // rows shown for confirmation.
        val built = SmartAccountOp.build(Session.priv(), chain.chainId, chain.code,
            Hlp.hex(s), callData, limits, rows)
        ConfirmSend.show(this, built.rows, "Confirm and place call") {
            builtFrame = built.frame; builtOpid = built.userOpHash
            // Clearing the tried list and the stored confirm result before picking lets the new
            // operation start with every line available.
            triedGateways.clear(); Prefs.clearConfirmResult(this)
            // Falls back to DialPlan.pick when pickBest returns null.
            keyToGateway(DialPlan.pickBest(this, triedGateways) ?: DialPlan.pick(this))
        }
    }

    private fun keyToGateway(line: String) {
        val frame = builtFrame ?: return
        lineUsed = line; if (line !in triedGateways) triedGateways.add(line)
        // The op hash and network are saved as pending before dialing.
        builtOpid?.let { Prefs.setPendingConfirm(this, it, chain.name) }
        status.visibility = View.VISIBLE
        status.text = "Signed on this device. Line $line. " +
            "The line relays the operation to a bundler; placing the call now."
        // the frame follows the line number after a two-comma pause
        pendingTel = Uri.parse("tel:" + Uri.encode("$line,,$frame", ",*+"))
        // Waits 500 ms on the main looper before checking the permission and dialing.
        Handler(Looper.getMainLooper()).postDelayed({
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) place()
            else PermissionGate.request(this, Manifest.permission.CALL_PHONE, 1)
        }, 500)
    }

    private fun place() {
        val tel = pendingTel ?: return
        CallGate.dial(this, tel)
        // The counter is bumped before it is read, so the history entry gets the new value.
        Prefs.bumpCounter(this)
        History.addSend(this, recipient.text.toString(), "smart-account send",
            Prefs.counter(this), lineUsed, chain.name)
        val hex = builtOpid; val name = chain.name
        // A redial URI is stored only when an op hash exists.
        hex?.let { Prefs.setRedial(this, tel.toString()) }
        // If SendWait dials again with a new URI d, the pending confirm and the redial entry are
        // rewritten for it.
        sendWait?.placed(tel, hex, 0) { d ->
            if (hex != null) {
                Prefs.setPendingConfirm(this, hex, name)
                Prefs.setRedial(this, d.toString())
            }
        }
    }

    /**
     * Back is swallowed whenever SendWait intercepts the leave.
     */
    override fun onBackPressed() { if (sendWait?.interceptLeave() == true) return; super.onBackPressed() }

    override fun onResume() {
        super.onResume()
        // A non-null pendingTel on resume means the call was keyed. Clearing it makes the message
        // show only once.
        if (pendingTel != null) {
            status.visibility = View.VISIBLE
            status.text = "Keyed to the line. Listen for the spoken result, " +
                "then check the account shortly."
            pendingTel = null
        }
        sendWait?.onResume()
    }

    override fun onPause() { super.onPause(); sendWait?.onPause() }

    private fun prefillGas() {
        // Uses the session address, then the stored one; with neither, nothing is filled.
        val from = Session.address ?: Prefs.address(this) ?: return
        val live = chain.chainId
        // Stored fees fill only blank fields and never overwrite typed values.
        Prefs.evmMaxFee(this, live, from)?.let { if (maxFee.text.isNullOrBlank()) maxFee.setText(it) }
        Prefs.evmMaxPriority(this, live, from)?.let { if (maxPrio.text.isNullOrBlank()) maxPrio.setText(it) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Only request code 1 is handled here; a grant goes straight to place().
        if (requestCode == 1 && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) place()
        else if (requestCode == 1) {
            PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
            // Clearing pendingTel means a later place() cannot dial this stale URI.
            pendingTel = null
            status.visibility = View.VISIBLE
            status.text = "This operation needs calling permission to broadcast. " +
                "Allow it, then place it again. Nothing has been sent."
        }
    }

    /**
     * Every validation failure in review() reports through this error snack.
     */
    private fun toast(s: String) = Snack.show(this, s, Snack.Kind.ERROR)
}
