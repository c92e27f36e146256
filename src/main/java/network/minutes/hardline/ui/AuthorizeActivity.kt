/*
 * Builds an ERC-2612 permit form, signs the permit on the device, and submits it by dialing a
 * phone line with the signed frame appended to the number. The user fills the form in onCreate.
 * review then validates and signs the permit and shows a confirmation, and its callback stores the
 * frame and calls keyToGateway. keyToGateway builds a tel: URI in pendingTel, and place dials it
 * once calling permission is granted, either directly or after onRequestPermissionsResult.
 * builtFrame, triedGateways, lineUsed and pendingTel carry state between these steps, and onResume
 * clears pendingTel once the dialer returns.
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
import androidx.core.net.toUri
import java.math.BigDecimal
import java.math.BigInteger
import network.minutes.hardline.crypto.Erc20
import network.minutes.hardline.hlp.Authorization
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.TokenRegistry
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Snack

/**
 * ERC-2612 permit authorization: sign a permit that grants a spender an allowance on a token and
 * place a call to a line that submits it. A permit moves no funds now. The domain name, version,
 * and nonce are entered by the user from the token; a wrong value makes the permit revert on-chain
 * and grant nothing.
 */
class AuthorizeActivity : Activity() {

    /**
     * The chain and the token both start on chain id 8453 so they agree; the !! and first throw
     * when the activity is constructed if the registries lack it.
     */
    private var chain: EvmChains.Chain = EvmChains.byId(8453)!!
    private var token: TokenRegistry.Token =
        TokenRegistry.all.first { it.symbol == "USDC" && it.chainId == 8453L }
    /**
     * keyToGateway sets this and place reads it; a denial or the next onResume clears it.
     */
    private var pendingTel: Uri? = null

    /**
     * Lines already keyed for the current frame. It is cleared on each confirm and then handed to
     * DialPlan.pickBest.
     */
    private val triedGateways = ArrayList<String>()
    /**
     * The signed frame from the last confirmed review; keyToGateway does nothing while it is null.
     */
    private var builtFrame: String? = null
    /**
     * History.addSend records this line in place.
     */
    private var lineUsed: String = ""
    private lateinit var fk: FormKit
    private lateinit var networkRow: TextView
    private lateinit var tokenRow: TextView
    private lateinit var name: EditText
    private lateinit var version: EditText
    private lateinit var nonce: EditText
    private lateinit var spender: EditText
    private lateinit var amount: EditText
    private lateinit var deadline: EditText
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locked or hardware sessions leave before any UI is built; FLAG_SECURE keeps the form out
        // of screenshots and screen recordings.
        if (LockGuard.bounced(this)) return
        if (Session.isHardware()) { finish(); return }
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
        )

        // Returning here leaves every lateinit view unset, so no other method may run in this
        // state.
        if (Session.seed == null) {
            startActivity(Intent(this, LaunchActivity::class.java))
            finish(); return
        }

        fk = FormKit(this)
        setContentView(fk.root)
        DialPlan.warmSimCountry(this)

        fk.title("Authorize (permit)")
        fk.note("Sign a spending allowance (ERC-2612 permit) the line submits to the token for you. Nothing moves now; it grants a spender permission to move up to the amount you set, until the deadline.")

        // Network: only chains that have a registry token (so Chain and Token stay aligned).
        fk.label("Network")
        networkRow = fk.picker(chain.name) {
            // Only chains with at least one registry token are offered, so syncTokenToChain always
            // finds a token for the picked chain.
            val permitChains = EvmChains.ALL.filter { c -> TokenRegistry.all.any { it.chainId == c.chainId } }
            NetworkPicker.show(this, "Network", permitChains, chain.chainId) { c ->
                chain = c
                networkRow.text = c.name
                syncTokenToChain()
            }
        }

        fk.label("Token")
        tokenRow = fk.picker(tokenLabel()) { chooseToken() }

        // Prefilled from the selected token.
        fk.label("Token name, EIP-712 domain")
        // A token change resets the name to the token's name, while version and nonce keep
        // whatever the user typed.
        name = fk.field("USD Coin", InputType.TYPE_CLASS_TEXT, text = token.name)

        fk.label("Token version")
        version = fk.field("1 or 2", InputType.TYPE_CLASS_TEXT, text = "1")

        fk.note(
            "Import these and the permit nonce from the token (its name, version, and nonces(owner)). " +
            "If any is wrong the permit simply reverts on-chain and grants nothing.",
            6
        )

        fk.label("Permit nonce")
        nonce = fk.field("0", InputType.TYPE_CLASS_NUMBER, text = "0")

        fk.label("Spender")
        spender = fk.field("0x\u2026", InputType.TYPE_CLASS_TEXT, mono = true)

        fk.label("Allowance")
        amount = fk.field("0.0", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)

        fk.label("Deadline, minutes")
        deadline = fk.field("60", InputType.TYPE_CLASS_NUMBER, text = "60")

        fk.button("Review and place call") { review() }
        status = fk.status()
    }

    /** Moves the token to the first one on the chosen chain when the current one is on another chain. */
    private fun syncTokenToChain() {
        // The token is replaced only when it sits on another chain, so a user's edited name
        // survives re-picking the same chain; the fallback keeps the old token if none matches.
        if (token.chainId != chain.chainId) {
            token = TokenRegistry.all.firstOrNull { it.chainId == chain.chainId } ?: token
            tokenRow.text = tokenLabel()
            name.setText(token.name)
        }
    }

    private fun tokenLabel(): String = "${token.symbol}  \u00b7  ${token.name}"

    private fun chooseToken() {
        // Labels are built from this same filtered list, so index i selects the matching token.
        val list = TokenRegistry.all.filter { it.chainId == chain.chainId }
        FormKit.choose(this, "Token", list.map { "${it.symbol} \u00b7 ${it.name}" }) { i ->
            token = list[i]
            tokenRow.text = tokenLabel()
            name.setText(token.name)
        }
    }

    private fun review() {
        val spAddr = spender.text.toString().trim()
        if (!Hlp.isValidEvm(spAddr)) return toast("Enter a valid spender address.")
        // A malformed or empty amount throws in BigDecimal or scaleAmount, and the catch turns
        // that into a toast.
        val amtUnits = try { Erc20.scaleAmount(BigDecimal(amount.text.toString().trim()), token.decimals) }
                       catch (e: Exception) { return toast("Enter a valid allowance amount.") }
        // A blank entry or one with non-digits yields null and stops the review.
        val nonceVal = nonce.text.toString().trim().toBigIntegerOrNull()
            ?: return toast("Enter the token's permit nonce.")
        val minutes = deadline.text.toString().trim().toLongOrNull()
            ?: return toast("Enter a deadline in minutes.")
        val nm = name.text.toString().trim()
        val ver = version.text.toString().trim()
        if (nm.isEmpty() || ver.isEmpty()) return toast("Enter the token's domain name and version.")
        // The deadline is in Unix seconds: with the clock at 1,700,000,000 s and 60 minutes, it
        // becomes 1,700,003,600.
        val deadlineVal = BigInteger.valueOf(System.currentTimeMillis() / 1000 + minutes * 60)
        // The owner is read last, so input errors are reported before a locked wallet.
        val owner = Session.address ?: return toast("The wallet is locked.")

        val ownerHex = Hlp.hex(owner)
        // This reverses the scaling for display: 1,500,000 units with 6 decimals becomes 1.500000,
        // then "1.5".
        val shown = BigDecimal(amtUnits).movePointLeft(token.decimals)
            .stripTrailingZeros().toPlainString()
        // Signs with the session key; built.rows feeds the confirmation and built.frame is what
        // gets dialed.
        val built = Authorization.permit(
            Session.priv(), chain.chainId, chain.code, Hlp.hex(token.contract),
            nm, ver, ownerHex, Hlp.hex(spAddr),
            amtUnits, nonceVal, deadlineVal, shown, token.symbol
        )
        // Copies the rows before appending the network and the cost lines.
        val rows = ArrayList(built.rows)
        rows.add("Network" to chain.name)
        rows.add(
            "BROADCAST" to "10 cents from prepaid credit, plus your usual airtime"
        )
        // Runs only after the user confirms; clearing triedGateways starts line selection afresh
        // for the new frame, and DialPlan.pick is used when pickBest returns null.
        ConfirmSend.show(this, rows, "Confirm and place call") {
            builtFrame = built.frame
            triedGateways.clear()
            val first = DialPlan.pickBest(this, triedGateways) ?: DialPlan.pick(this)
            keyToGateway(first)
        }
    }

    private fun keyToGateway(line: String) {
        val f = builtFrame ?: return
        lineUsed = line
        // Keeps the list free of duplicates when the same line is keyed again.
        if (line !in triedGateways) triedGateways.add(line)
        status.visibility = View.VISIBLE
        status.text = "Signed on this device. Line $line. The line submits this authorization; placing the call now."
        // Each comma is a dialer pause before the frame is sent as post-dial digits; Uri.encode
        // leaves commas, * and + unescaped so the dialer still sees them.
        pendingTel = ("tel:" + Uri.encode("$line,,$f", ",*+")).toUri()
        // The permission check runs half a second later on the main looper, not inside the confirm
        // callback.
        Handler(Looper.getMainLooper()).postDelayed({
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) place()
            else PermissionGate.request(this, Manifest.permission.CALL_PHONE, REQ_CALL)
        }, 500)
    }

    private fun place() {
        // Exits when a denial has already cleared the pending call.
        val tel = pendingTel ?: return
        // The counter is bumped after dialing, so the history entry records the incremented value.
        Prefs.clearRedial(this)
        CallGate.dial(this, tel)
        Prefs.bumpCounter(this)
        History.addSend(this, spender.text.toString().trim(), "permit ${token.symbol}",
            Prefs.counter(this), lineUsed, chain.name)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, grants: IntArray) {
        // Only the first grant is checked, because a single permission was requested under
        // REQ_CALL.
        if (code == REQ_CALL && grants.isNotEmpty() && grants[0] == PackageManager.PERMISSION_GRANTED) {
            place()
        } else if (code == REQ_CALL) {
            PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
            // Clearing pendingTel stops onResume from reporting the call as keyed.
            pendingTel = null
            status.visibility = View.VISIBLE
            status.text = "This authorization needs calling permission to submit. Allow it, then place it again. Nothing has been submitted."
        }
    }

    override fun onResume() {
        super.onResume()
        // A non-null pendingTel here means place dialed it, since place never clears it itself.
        if (pendingTel != null) {
            status.visibility = View.VISIBLE
            status.text = "Keyed to the line. Listen for the spoken result. The allowance applies once the authorization is submitted."
            pendingTel = null
        }
    }

    private fun toast(s: String) = Snack.show(this, s, Snack.Kind.ERROR)

    /**
     * Request code that pairs the CALL_PHONE request with its result callback.
     */
    companion object { private const val REQ_CALL = 1 }
}
