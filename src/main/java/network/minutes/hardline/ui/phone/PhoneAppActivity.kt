/*
 * Shows the phone-app settings page and lets the user request the dialer role. onCreate builds the
 * page once. Each onResume re-syncs the launcher entry and calls render, which rebuilds the page
 * in one of three states: the role is unavailable, the role is not held (an offer button), or the
 * role is held (settings rows). The role request returns through onActivityResult, and the timing
 * sheet saves through PhoneRole; both end in another render so the page shows the stored state.
 */
package network.minutes.hardline.ui.phone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.hlp.DtmfKeyer
import network.minutes.hardline.ui.Fx
import network.minutes.hardline.ui.Page
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.Tok

/** The phone-app page: make TELRPC the phone app, change the timing, and
 *  see the last call at a glance. */
class PhoneAppActivity : Activity() {

    /**
     * The container from Page.build; render rebuilds everything in it after the first child.
     */
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        body = Page.build(this, "Phone app")
        // Runs on every visit, so PhoneRole.offerDue turns false once this page has been seen,
        // even if the user never accepts the role.
        PhoneRole.setOffered(this)   // the feature was visited: stop offering
    }

    override fun onResume() {
        super.onResume()
        // This runs in onResume, not onCreate, so a role change made in Android's settings while
        // the user was away shows up on return.
        PhoneRole.syncLauncher(this)    // launcher entry follows the role
        render()
    }

    private fun render() {
        // Removes every child after the first, so repeated renders replace the content instead of
        // stacking copies.
        while (body.childCount > 1) body.removeViewAt(1)
        val held = PhoneRole.held(this)

        Page.para(this, body, "TELRPC can be this phone's phone app. TELRPC then places its own " +
            "calls to the line and sends the tones itself, at a steady pace, once the line has " +
            "answered. Call backs from the line are handled without interrupting a call that " +
            "is sending.")
        Page.para(this, body, "Your other calls work as usual: TELRPC shows incoming calls, " +
            "the call screen and a keypad. Emergency calls are always placed by Android. TELRPC " +
            "still has no internet access, and it reads no contacts or call history.", topDp = 12)

        // Availability is checked before held, so a device without the role only ever sees the
        // explanation.
        if (!PhoneRole.available(this)) {
            Page.para(this, body, "This phone does not let apps become the phone app. " +
                "TELRPC calls work as before.", colour = Tok.TEXT, topDp = 16)
            return
        }

        if (!held) {
            body.addView(Kit.primary(this, "Make TELRPC the phone app") { ask() },
                lp(24))
            Page.para(this, body, "Android asks you to confirm. You can change it back at " +
                "any time in Android's settings, under Default apps. Without it, TELRPC " +
                "calls work exactly as before.", topDp = 12)
            return
        }

        Page.section(this, body, "Phone app")
        val rows = ArrayList<View>()
        rows.add(Kit.settingsRow(this, R.drawable.ic_call,
            "TELRPC is the phone app", "Change") { openDefaults() })
        rows.add(Kit.switchRow(this, R.drawable.ic_frames, "TELRPC sends the tones",
            "Off: the phone sends them after a pause, as before",
            PhoneRole.preciseOn(this)) { sw, on ->
            PhoneRole.setPreciseOn(this, on)
            if (on) Fx.tick(sw)
        })
        val t = PhoneRole.timing(this)
        rows.add(Kit.settingsRow(this, R.drawable.ic_sync, "Tone timing",
            "${t.toneMs} / ${t.gapMs} ms") { timingSheet() })
        val last = WalletCallLog.summary(this)
        // The last-call row appears only when a summary exists, and passing null for onClick
        // leaves it with no action.
        if (last != null) {
            rows.add(Kit.settingsRow(this, R.drawable.ic_info, "Last TELRPC call",
                last, false, onClick = null))
        }
        Kit.addGroup(body, Kit.groupList(this, rows, 56))

        body.addView(Kit.text(this, "If a call back ever rings while TELRPC is sending, " +
            "it is declined quietly and read as usual.", Tok.Type.BODY_S,
            Tok.MUTED).apply {
            setPadding(Tok.dp(this@PhoneAppActivity, 20), 0, Tok.dp(this@PhoneAppActivity, 20), 0)
        },
            Kit.matchWrap(8, this))
    }

    /**
     * Used for a full-width button 56 dp high with 20 dp side margins, where top is the top margin
     * in dp.
     */
    private fun lp(top: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            Tok.dp(this, 56)).apply {
            topMargin = Tok.dp(this@PhoneAppActivity, top)
            leftMargin = Tok.dp(this@PhoneAppActivity, 20); rightMargin = Tok.dp(this@PhoneAppActivity, 20)
        }

    /** Ask Android to make this the phone app; if this device does not
     *  offer it, say so plainly. */
    private fun ask() {
        val intent = PhoneRole.requestIntent(this)
        // A null intent and a failed launch show the same message, so the user sees one answer
        // either way.
        if (intent == null) {
            Snack.show(this, "This phone does not offer that choice.")
            return
        }
        try {
            startActivityForResult(intent, RC_ROLE)
        } catch (_: Exception) {
            Snack.show(this, "This phone does not offer that choice.")
        }
    }

    private fun openDefaults() {
        try {
            startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
        } catch (_: Exception) {
            // no settings screen to open: nothing to do
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored; this one re-renders whether the role was
        // granted or refused.
        if (requestCode != RC_ROLE) return
        if (PhoneRole.held(this)) {
            Snack.show(this, "TELRPC is now the phone app.")
        }
        // refused: render shows nothing changed, with the offer still open
        render()
    }

    /** Timing for the DTMF keys: the tone length, the silence between
     *  keys, and the wait after answer. */
    private fun timingSheet() {
        val cur = PhoneRole.timing(this)
        val sheet = Sheet(this, "Tone timing")
        sheet.note("How long each tone lasts, the silence between tones, and the wait " +
            "after the line answers. Tones and gaps are at least 100 ms. Change these " +
            "only if TELRPC support asks you to.", Tok.Type.BODY, Tok.MUTED)
        fun field(label: String, value: Int): EditText {
            sheet.padded(Kit.text(this, label, Tok.Type.BODY_S, Tok.MUTED), 12)
            val f = Kit.field(this, label, inputType = InputType.TYPE_CLASS_NUMBER)
            f.setText(value.toString())
            return sheet.padded(f, 4) as EditText
        }
        val toneF = field("Tone (ms)", cur.toneMs)
        val gapF = field("Gap (ms)", cur.gapMs)
        val settleF = field("Wait after answer (ms)", cur.settleMs)
        sheet.foot(Kit.primary(this, "Save") {
            // Each field falls back to its own current value when it is empty or not a number. For
            // example, tone "abc" with gap "200" keeps the current tone and takes 200 for the gap,
            // and then clamped() applies to all three values.
            val t = DtmfKeyer.Timing(
                toneF.text.toString().toIntOrNull() ?: cur.toneMs,
                gapF.text.toString().toIntOrNull() ?: cur.gapMs,
                settleF.text.toString().toIntOrNull() ?: cur.settleMs).clamped()
            PhoneRole.setTiming(this, t)
            sheet.dismiss(); render()
            // The message reads from the clamped timing, so it can differ from what was typed.
            Snack.show(this, "Saved: ${t.toneMs} ms tones, ${t.gapMs} ms gaps")
        }, 20)
        sheet.foot(Kit.textButton(this, "Use the defaults", Tok.MUTED) {
            // resetTiming deletes the stored keys, so the next timing() read falls back to 160 /
            // 160 / 1500 ms.
            PhoneRole.resetTiming(this); sheet.dismiss(); render()
        }, 4, 48)
        sheet.show()
    }

    companion object {
        /**
         * Ties the role request started in ask to its result in onActivityResult.
         */
        private const val RC_ROLE = 41
    }
}
