package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import network.minutes.hardline.R
import network.minutes.hardline.hlp.BalanceFrame
import network.minutes.hardline.hlp.CreditLink
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.CallGate
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.ContextHelp
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.PermissionGate
import network.minutes.hardline.ui.kit.Qr
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.TopBar

/**
 * Top-up screen: the account address, a top-up QR and link, and a call that
 * checks the credit.
 */
class CreditActivity : Activity() {

    /**
     * Holds the dial URI across the permission prompt. It is cleared after dialing or on denial,
     * so one tap places at most one call.
     */
    private var creditPending: Uri? = null

    // Session address first, then the stored one.
    private fun addr(): String = Session.address ?: (Prefs.address(this) ?: "")

    private fun topupUrl(): String {
        val a = addr()
        // Prefer the minted signed top-up URL; fall back to the plain top-up page
        // (which still carries the address).
        return CreditLink.current(a)?.url() ?: "https://topup.example/topup?a=$a"
    }

    /** Interleaves zero-width spaces so the text may wrap at any character. */
    private fun wrapable(s: String): String = s.toCharArray().joinToString("\u200b")

    /**
     * Paints the top-up QR. With a signed link in hand the code is larger and
     * denser and the link status line is shown.
     */
    private fun drawTopupQr() {
        val a = addr()
        val tok = CreditLink.current(a)
        val payload = tok?.url() ?: "https://topup.example/topup?a=$a"
        try {
            val qr = findViewById<ImageView>(R.id.topupqr)
            // The box is sized in dp, converted with the screen density; at density 2.75 a signed
            // link gives 825 px and the plain page 660 px.
            val px = ((if (tok != null) 300 else 240) * resources.displayMetrics.density).toInt()
            qr.layoutParams = qr.layoutParams.apply { width = px; height = px }
            qr.setBackgroundColor(0xFFFFFFFF.toInt())
            // The white background and padding give the code a light margin on any theme; this
            // padding is in raw pixels, not dp.
            qr.setPadding(18, 18, 18, 18)
            qr.setImageBitmap(Qr.bitmap(payload, if (tok != null) 900 else 600, ecl = tok != null))
        } catch (_: Exception) {}
        findViewById<TextView>(R.id.linkstatus).visibility = if (tok == null) View.GONE else View.VISIBLE
    }

    /** Copies the top-up link to the clipboard and confirms it with a snackbar. */
    private fun copyLink() {
        Clip.copy(this, "Top-up link", topupUrl())
        val msg = getString(R.string.b14_credit_link_copied)
        Snack.show(this, msg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LockGuard.bounced(this)) return
        // FLAG_SECURE keeps the address and QR out of screenshots and the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_credit)
        TopBar.install(this)
        ContextHelp.attach(this, R.string.ch_credit_t, R.string.ch_credit_b, "credit")
        Edge.fit(this)

        val a = addr()
        // The address credit lands on, fitted on one line.
        val addrView = findViewById<TextView>(R.id.addr)
        Kit.fitAddress(addrView, a)
        findViewById<Button>(R.id.copyaddr).setOnClickListener {
            Fx.tick(it)
            Clip.copy(this, "address", a)
            Snack.show(this, "Address copied.", Snack.Kind.SUCCESS)
        }
        // Link payment accounts; without a session, go through launch first.
        findViewById<Button>(R.id.linkaddrs).setOnClickListener {
            Fx.tick(it)
            if (Session.address == null) {
                startActivity(Intent(this, LaunchActivity::class.java))
            } else {
                startActivity(Intent(this, CreditLinkActivity::class.java))
            }
        }
        // Check credit: dial the request line with the balance token.
        findViewById<Button>(R.id.checkcredit).setOnClickListener {
            Fx.tick(it)
            if (Session.address == null) {
                startActivity(Intent(this, LaunchActivity::class.java))
            } else {
                // With no token the tap does nothing and shows no message.
                val tok = BalanceFrame.buildCredit() ?: return@setOnClickListener
                // Each comma is a dialer pause before the token digits are sent.
                creditPending = Uri.parse("tel:" + Uri.encode("${DialPlan.requestLine(this)},,$tok", ",*+"))
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    CallGate.check(this) { placeCreditCall() }
                } else PermissionGate.request(this, Manifest.permission.CALL_PHONE, REQ_CREDIT_CALL)
            }
        }
        findViewById<Button>(R.id.done).setOnClickListener { Fx.tick(it); finish() }
        // Optional banner, inserted near the top of the screen.
        TopUpByCall.creditBanner(this)?.let { banner ->
            val root = findViewById<View>(R.id.creditroot) as? LinearLayout
            // The index must not exceed the child count, so the banner goes second, or first in an
            // empty root.
            root?.addView(
                banner, minOf(1, root.childCount),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = Tok.dp(this@CreditActivity, 12) },
            )
        }
        findViewById<Button>(R.id.copylink).setOnClickListener { Fx.tick(it); copyLink() }

        // Once credit is marked added (or has been seen), the button says so and disables.
        fun paintAdded(button: Button) {
            // Either flag marks the button done and disables it.
            val added = Prefs.creditAdded(this) || Prefs.creditSeen(this)
            button.text = getString(if (added) R.string.b14_credit_added_on else R.string.b14_credit_added)
            button.isEnabled = !added
        }
        val addedDone = findViewById<Button>(R.id.addeddone)
        paintAdded(addedDone)
        addedDone.setOnClickListener {
            Fx.tick(it)
            Prefs.setCreditAdded(this, true)
            Fx.confirmTone()
            paintAdded(addedDone)
        }

        // Opened for a first link: bring the link-accounts path forward and scroll to it.
        if (intent.getBooleanExtra(EXTRA_FIRST_LINK, false)) {
            val link = findViewById<Button>(R.id.linkaddrs)
            link.setBackgroundResource(R.drawable.btn_primary)
            link.setTextColor(Tok.INK)
            findViewById<Button>(R.id.copylink)?.let {
                it.setBackgroundResource(R.drawable.btn_secondary)
                it.setTextColor(Tok.TEXT)
            }
            findViewById<TextView>(R.id.linkbody).setTextColor(Tok.TEXT)
            // Posted so layout has run and linkbody.top holds a real value. The scroll leaves 48
            // dp above it, clamped at 0.
            link.post {
                val scroll = findViewById<View>(R.id.creditroot).parent as? ScrollView
                scroll?.smoothScrollTo(0,
                    maxOf(0, findViewById<TextView>(R.id.linkbody).top - Tok.dp(this, 48)))
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, p: Array<out String>, g: IntArray) {
        // An empty grant array, as from a cancelled prompt, counts as a denial.
        if (requestCode == REQ_CREDIT_CALL &&
            g.firstOrNull() == PackageManager.PERMISSION_GRANTED) placeCreditCall()
        else if (requestCode == REQ_CREDIT_CALL) {
            creditPending = null
            findViewById<TextView>(R.id.creditstatus).text =
                getString(R.string.credit_call_denied)
            PermissionGate.afterDenial(this, Manifest.permission.CALL_PHONE)
        }
    }

    private fun placeCreditCall() {
        creditPending?.let {
            CallGate.dial(this, it)
            creditPending = null
            findViewById<TextView>(R.id.creditstatus).text = getString(R.string.b14_credit_calling)
        }
    }

    override fun onResume() {
        super.onResume()
        // A finishing activity may have returned from onCreate before setContentView, so the views
        // read below would be missing.
        if (isFinishing) return
        // Redrawn on every resume so a signed link minted while away replaces the plain page.
        drawTopupQr()
    }

    companion object {
        const val EXTRA_FIRST_LINK = "first_link"
        private const val REQ_CREDIT_CALL = 7
    }
}
