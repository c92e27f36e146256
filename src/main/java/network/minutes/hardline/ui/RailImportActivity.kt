/*
 * Lets the user scan a QR code holding a signed transaction, review it, and broadcast it by phone
 * call to a gateway line, dialing the gateway number followed by the transaction frame as digits.
 * A successful scan (request 9) fills rail. The place button then picks a gateway through DialPlan
 * and passes CallGate and an optional screening-role request (15). After that, keyToGateway builds
 * the tel URI that place dials once CALL_PHONE is granted (request 1). On resume, a set pendingTel
 * means a call was just attempted, so the activity waits for the spoken result and offers an
 * untried gateway; confirmations are read from Prefs on resume and whenever LiveState reports a
 * change.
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
import android.view.View
import android.widget.Button
import android.widget.TextView

import network.minutes.hardline.R
import network.minutes.hardline.hlp.RailImport
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.LiveState
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Snack

class RailImportActivity : Activity() {
    /**
     * Parsed scan result, null until a scan parses and reset to null by a bad scan, which blocks
     * placing and retrying.
     */
    private var rail: RailImport.Rail? = null
    /**
     * Gateway last keyed; while it is blank, no outcome is recorded on inclusion.
     */
    private var lineUsed: String = ""
    /**
     * Gateways already dialed for this rail, cleared on each fresh place press and passed to
     * DialPlan.pickBest so retries choose a different line.
     */
    private val triedGateways = ArrayList<String>()
    /**
     * Built by keyToGateway and consumed by place; a non-null value at resume marks a
     * just-attempted call.
     */
    private var pendingTel: Uri? = null

    /**
     * Re-checks Prefs for a confirmation on every LiveState change; started in onResume and
     * stopped in onPause.
     */
    private val live = LiveState(this, LiveState.Companion::confirmKey, onChange = { maybeShowInclusionResult() })

    /**
     * Kept across the screening-role request so onActivityResult with code 15 can resume keying
     * this gateway.
     */
    private var pendingGateway: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When LockGuard bounces the activity, no views or listeners are set up.
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps the transaction out of screenshots and recent-app previews.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_rail_import)
        network.minutes.hardline.ui.kit.TopBar.install(this as android.app.Activity)
        Edge.fit(this)
        DialPlan.warmSimCountry(this)

        findViewById<Button>(R.id.railScan).setOnClickListener {
            Fx.tick(it)
            startActivityForResult(Intent(this, QrScanActivity::class.java).putExtra("kind", "code"), 9)
        }

        findViewById<Button>(R.id.railPlace).setOnClickListener {
            Fx.tick(it)
            // Does nothing until a scan has produced a rail.
            rail ?: return@setOnClickListener
            triedGateways.clear()
            // Clearing old results stops a confirmation from an earlier placement being shown for
            // this one.
            Prefs.clearConfirmResult(this)
            val best = DialPlan.pickBest(this, triedGateways)
            // Falls back to DialPlan.pick when pickBest returns null.
            val gw = best ?: DialPlan.pick(this)
            ensureScreeningRoleThenKey(gw)
        }

        findViewById<Button>(R.id.retryOther).setOnClickListener {
            Fx.tick(it)
            val next = DialPlan.pickBest(this, triedGateways)
            // With no rail or no untried gateway left, retry is hidden and only an error is shown.
            if (rail == null || next == null) {
                findViewById<View>(R.id.retryOther).visibility = View.GONE
                Snack.show(this,
                    "Every line for your region has been tried. Check your signal and place it again shortly.",
                    Snack.Kind.ERROR)
                return@setOnClickListener
            }
            findViewById<View>(R.id.retryOther).visibility = View.GONE
            keyToGateway(next)
        }
    }

    private fun ensureScreeningRoleThenKey(gateway: String) {
        network.minutes.hardline.ui.kit.CallGate.check(this) {
            pendingGateway = gateway
            // When ask returns true the role request is in flight and keying continues from its
            // callback or from request code 15; otherwise keying happens at once.
            if (network.minutes.hardline.ui.kit.ScreeningRole.ask(this, 15) { keyToGateway(gateway) }) return@check
            keyToGateway(gateway)
        }
    }

    private fun keyToGateway(gateway: String) {
        val r = rail ?: return
        lineUsed = gateway
        // Duplicate-safe, so retrying the same gateway adds it only once.
        if (!triedGateways.contains(gateway)) triedGateways.add(gateway)

        // Stores txid and network so the later confirmation can be attributed; skipped when the
        // rail has no txid.
        r.txid?.let { Prefs.setPendingConfirm(this, it, r.network) }

        val frame = r.frame()
        findViewById<View>(R.id.theatre).visibility = View.VISIBLE
        Fx.stagger(findViewById(R.id.theatre))
        val status: TextView = findViewById(R.id.status)
        status.text = "Carried from your signer. Line $lineUsed."
        findViewById<LineView>(R.id.line).runProgress(1600)
        val digits: TextView = findViewById(R.id.digits)
        // Shows only the first 48 frame characters plus an ellipsis; the dial sequence starts in
        // the ticker's completion callback.
        Fx.ticker(digits, frame.take(48) + "…", 30) {
            status.text = "The call is the broadcast. Placing it now."
            // Commas make the dialer pause before keying the frame digits.
            pendingTel = Uri.parse("tel:" + Uri.encode(lineUsed + ",," + frame, ",*+"))
            Handler(Looper.getMainLooper()).postDelayed({
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    place()
                } else {
                    // Request code 1 routes the answer to onRequestPermissionsResult.
                    PermissionGate.request(this@RailImportActivity, Manifest.permission.CALL_PHONE, 1)
                }
            }, 500)
        }
    }

    private fun maybeShowInclusionResult() {
        // Returns early when nothing is stored, so calls after a result was cleared change
        // nothing.
        val state = Prefs.confirmResultState(this) ?: return
        var net = Prefs.confirmResultNet(this)
        if (net.isEmpty()) net = "the network"
        var txid = Prefs.confirmResultTxid(this)
        // A 64-character id shows as its first 8 characters, an ellipsis and its last 6; ids of up
        // to 14 characters show whole.
        if (txid.length > 14) txid = txid.take(8) + "…" + txid.takeLast(6)
        val status: TextView = findViewById(R.id.status)
        // Any state other than "included" is reported as a different transaction.
        if (state == "included") {
            Fx.confirmTone()
            status.text = "Confirmed, included on $net. The gateway broadcast the exact signed transaction you carried ($txid)."
            // Only inclusion credits the gateway; a mismatch records no outcome.
            if (lineUsed.isNotBlank()) DialPlan.recordOutcome(this, lineUsed, true)
            findViewById<View>(R.id.retryOther).visibility = View.GONE
        } else {
            status.text = "A confirmation came back but referenced a different transaction. Check the signer and the result before placing it again."
        }
        findViewById<View>(R.id.theatre).visibility = View.VISIBLE
        // Clearing makes each result display once, whether read by LiveState or by onResume.
        Prefs.clearConfirmResult(this)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, grants: IntArray) {
        // Empty grants, as from a cancelled dialog, fall through to the denial branch.
        if (code == 1 && grants.isNotEmpty() && grants[0] == PackageManager.PERMISSION_GRANTED) { place(); return }
        if (code == 1) {
            PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
            // Dropping the URI stops the next resume from treating the denied attempt as a placed
            // call.
            pendingTel = null
            findViewById<TextView>(R.id.status).text =
                "Carrying this needs calling permission to broadcast. Allow it, then place it again. Nothing has been sent."
        }
    }

    private fun place() {
        val t = pendingTel ?: return
        network.minutes.hardline.ui.kit.CallGate.dial(this, t)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 15) {
            network.minutes.hardline.ui.kit.ScreeningRole.noteResult(this)
            // Keying resumes with the remembered gateway whatever the role outcome was.
            pendingGateway?.let { keyToGateway(it); return }
        } else if (requestCode == 9 && resultCode == RESULT_OK) {
            val qr = data?.getStringExtra("qr")
            when (val r = RailImport.parse(qr)) {
                is RailImport.Result.Ok -> {
                    rail = r.rail
                    findViewById<TextView>(R.id.railSummary).text = r.rail.summary
                    findViewById<View>(R.id.railReview).visibility = View.VISIBLE
                    findViewById<Button>(R.id.railPlace).visibility = View.VISIBLE
                    findViewById<View>(R.id.railError).visibility = View.GONE
                }
                is RailImport.Result.Bad -> {
                    // A bad scan discards the previous rail so an older transaction can no longer
                    // be placed.
                    rail = null
                    findViewById<View>(R.id.railReview).visibility = View.GONE
                    findViewById<Button>(R.id.railPlace).visibility = View.GONE
                    findViewById<TextView>(R.id.railError).apply {
                        text = r.message
                        visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        live.start()
        if (pendingTel != null) {
            findViewById<TextView>(R.id.status).text =
                "Keyed to the line. Listen for the spoken result. If the call did not connect, you can try another line below."
            ResultWait.start(this, findViewById(R.id.line), findViewById(R.id.status))
            // Cleared so the return from one call is handled once.
            pendingTel = null
            // Retry appears only while another untried gateway exists.
            if (rail != null && DialPlan.pickBest(this, triedGateways) != null) {
                findViewById<View>(R.id.retryOther).visibility = View.VISIBLE
            }
        }
        // Picks up a confirmation that arrived while the activity was paused.
        maybeShowInclusionResult()
    }

    override fun onPause() { super.onPause(); live.stop() }
}
