/*
 * Keeps the number being dialled in one StringBuilder, and paint copies it to the display after
 * every change. Pad keys, Delete and incoming tel: intents (handled by take in onCreate and
 * onNewIntent) all edit that buffer. Call runs place, which checks CALL_PHONE. If the permission
 * is granted it calls dial at once. Otherwise it parks the number in pendingCall and finishes the
 * call in onRequestPermissionsResult. Between onStart and onStop the activity listens to CallHub,
 * so the return-to-call row tracks whether a call is active.
 */
package network.minutes.hardline.ui.phone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import network.minutes.hardline.R
import network.minutes.hardline.ui.Edge
import network.minutes.hardline.ui.Fx
import network.minutes.hardline.ui.LaunchActivity
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/**
 * The phone dialer: a number display, a [DialPad] and Call/Delete buttons.
 * Numbers can also arrive through `tel:` intents.
 */
class DialerActivity : Activity() {

    /**
     * The only copy of the dialled number. Callers must call paint after changing it, or the
     * display goes stale.
     */
    private val number = StringBuilder()
    private lateinit var numberView: TextView
    private lateinit var returnRow: LinearLayout
    /**
     * Holds the number between the permission request and its result. It is cleared on every
     * result, granted or not.
     */
    private var pendingCall: String? = null

    /**
     * Kept in one field so that onStart and onStop pass the same instance to listen and unlisten.
     */
    private val refresh: () -> Unit = { renderReturn() }

    private fun build() {
        val page = Kit.col(this).apply {
            setBackgroundColor(Tok.INK)
            setPadding(dp(20), dp(16), dp(20), dp(24))
        }

        // Starts empty. renderReturn fills it while a call exists.
        returnRow = Kit.col(this)
        page.addView(returnRow, Kit.matchWrap(0, this))

        page.addView(Kit.row(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Kit.text(this@DialerActivity, "Phone", Tok.Type.HEADLINE), Kit.weight())
            addView(Kit.textButton(this@DialerActivity, "Wallet", Tok.MUTED) {
                startActivity(Intent(this@DialerActivity, LaunchActivity::class.java))
            })
        }, Kit.matchWrap(8, this))

        // Spacer that pushes the number and the pad to the bottom.
        page.addView(View(this), LinearLayout.LayoutParams(0, 0,
            1f))

        numberView = Kit.text(this, "", Tok.Type.DISPLAY, Tok.TEXT, true).apply {
            gravity = Gravity.CENTER
            // One line; long numbers are cut at the start.
            maxLines = 1
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.START
            contentDescription = "Number"
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        page.addView(numberView, Kit.matchWrap(0, this))

        // No onDown or onUp is given, so this pad only commits keys. Input stops at 40 characters,
        // and any key past that is ignored.
        page.addView(DialPad(
            this,
            onKey = { key ->
                if (number.length < 40) { number.append(key); paint() }
            },
        ), Kit.matchWrap(16, this))

        val call = Kit.primary(this, "Call") { place() }.apply {
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other users of ic_call.
            val drawable = getDrawable(R.drawable.ic_call)?.mutate()?.apply {
                setTint(Tok.INK)
            }
            setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
            compoundDrawablePadding = dp(8)
        }
        val delete = Kit.secondary(this, "Delete") {
            // Removes only the last character. It does nothing when the number is already empty.
            if (number.isNotEmpty()) { number.setLength(number.length - 1); paint() }
        }.apply {
            // Returning true consumes the long press, so clearing the number does not also trigger
            // the single-character delete.
            setOnLongClickListener { Fx.tick(it); number.setLength(0); paint(); true }
            contentDescription = "Delete. Hold to clear."
        }
        page.addView(Kit.pair(this, delete, call), Kit.matchWrap(16, this))

        setContentView(page, ViewGroup.LayoutParams(-1, -1))
        paint()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before take, because take calls paint, which reads the lateinit numberView.
        build()
        Edge.fit(this)
        take(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    override fun onStart() {
        super.onStart()
        CallHub.listen(refresh)
        // Redraws right away, since calls may have started or ended while the activity was
        // stopped.
        renderReturn()
    }

    override fun onStop() {
        super.onStop()
        CallHub.unlisten(refresh)
    }

    /** Shows the current number in the display. */
    private fun paint() {
        // A placeholder while the field is empty.
        numberView.text = if (number.isEmpty()) " " else number.toString()
    }

    private fun place() {
        val place = number.toString()
        // The buffer only ever holds digits and +*#, so blank here means empty.
        if (place.isBlank()) return

        if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingCall = place
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE),
                RC_CALL)
            return
        }
        dial(place)
    }

    private fun dial(number: String) {
        try {
            getSystemService(TelecomManager::class.java)
                ?.placeCall(Uri.fromParts("tel", number, null), Bundle())
            // Cleared only when placeCall returns without throwing. If it throws, the number stays
            // so the user can retry.
            this.number.setLength(0)
            paint()
        } catch (e: Exception) {
            Snack.show(this, "The phone could not place this call.")
        }
    }

    /** While a call is active, shows a row above the pad that returns to it. */
    private fun renderReturn() {
        // Cleared on every refresh so that repeated CallHub updates do not stack rows.
        returnRow.removeAllViews()
        if (!CallHub.hasCalls()) return
        Kit.addGroup(returnRow, Kit.groupList(this, listOf(
            Kit.settingsRow(this, R.drawable.ic_call, "Return to call") {
                CallHub.showUi(this)
            },
        ), 56))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grants: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grants)
        if (requestCode == RC_CALL) {
            val pending = pendingCall
            // Cleared before dialling, so a later permission result cannot dial the same number
            // twice.
            pendingCall = null
            // The grant array can be empty when the request was interrupted, so the emptiness
            // check guards grants[0].
            if (pending != null && grants.isNotEmpty() && grants[0] == PackageManager.PERMISSION_GRANTED) {
                dial(pending)
            }
        }
    }

    /** Carry a dialled-URI number into the field. Anything non-dialable is dropped. */
    private fun take(intent: Intent?) {
        // Any intent without a tel: URI returns early and leaves the current number as it was.
        val uri = intent?.data?.takeIf { it.scheme == "tel" } ?: return
        val raw = uri.schemeSpecificPart ?: return
        number.setLength(0)
        // Formatting is dropped: "+1 (555) 010-2000" becomes "+15550102000", while commas, * and #
        // are kept.
        number.append(raw.filter { it.isDigit() || it in "+*#," })
        paint()
    }

    private fun dp(v: Int): Int = Tok.dp(this, v)

    companion object {
        // Links the request in place to its handling in onRequestPermissionsResult.
        private const val RC_CALL = 39
    }
}
