/*
 * Gates the call-screening role behind a consent sheet and remembers a decline in Prefs. available
 * and held query RoleManager, and ask shows the sheet only when the role is available and unheld.
 * Any dismissal of the sheet other than Continue records a decline and runs onSkip. After the
 * system role request returns, noteResult sets the decline flag to whether the role is still
 * unheld. off combines all three checks, so notice shows its row only for an available, unheld,
 * previously declined role, and the row's button goes back through ask.
 */
package network.minutes.hardline.ui.kit

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.PermissionsActivity

/**
 * Call-screening role consent: a sheet asking for the role, and a soft-fail notice that
 * offers to turn it on again after the user declined.
 */
object ScreeningRole {
    /**
     * Request code that the notice's turn-on button passes to ask, so the host's result handler
     * can tell that request apart.
     */
    const val RC_NOTICE = 16

    fun available(c: Context): Boolean =
        c.getSystemService(RoleManager::class.java)?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) == true

    fun held(c: Context): Boolean {
        // A missing RoleManager counts as not held.
        val rm = c.getSystemService(RoleManager::class.java) ?: return false
        return rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
            rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    fun noteResult(c: Context) { Prefs.setRoleDeclined(c, !held(c)) }
    fun off(c: Context) = available(c) && !held(c) && Prefs.roleDeclined(c)

    fun ask(a: Activity, requestCode: Int, onSkip: () -> Unit): Boolean {
        if (!available(a) || held(a)) return false
        val sheet = Sheet(a, a.getString(R.string.b14_role_title))
        sheet.note(a.getString(R.string.b14_role_body), Tok.Type.BODY, Tok.MUTED)
        // Continue sets this before dismissing, so the onDismiss handler below does not record a
        // decline for an accepted request.
        var answered = false
        sheet.foot(Kit.primary(a, a.getString(R.string.perm_continue)) {
            answered = true; sheet.dismiss()
            val rm = a.getSystemService(RoleManager::class.java)
            try { a.startActivityForResult(
                rm!!.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), requestCode)
            } catch (e: Exception) { answered = false; Prefs.setRoleDeclined(a, true); onSkip() }
        }, 20)
        sheet.foot(Kit.textButton(a, a.getString(R.string.perm_not_now), Tok.MUTED) { sheet.dismiss() },
            4, 48)
        // Covers Not now and any other dismissal without Continue.
        sheet.onDismiss { if (!answered) { Prefs.setRoleDeclined(a, true); onSkip() } }
        sheet.show()
        return true
    }

    /**
     * Call-sync prompt: opens PermissionsActivity focused on the role row. False when the role
     * is unavailable or already held.
     */
    fun askForSync(a: Activity, requestCode: Int): Boolean {
        if (!available(a) || held(a)) return false
        a.startActivityForResult(
            Intent(a, PermissionsActivity::class.java)
                .putExtra("focus", 3).putExtra("for_sync", true), requestCode)
        return true
    }

    /** Persistent soft-fail notice. Idempotent; host decides placement via [index]. */
    fun notice(a: Activity, parent: ViewGroup, index: Int = -1) {
        // Removing the tagged row first keeps repeated calls from stacking rows, and drops the row
        // once off becomes false.
        parent.findViewWithTag<View>("role_notice")?.let { parent.removeView(it) }
        if (!off(a)) return
        val row = Kit.row(a).apply { tag = "role_notice"
            setPadding(Tok.dp(a, 20), Tok.dp(a, 6), Tok.dp(a, 8), Tok.dp(a, 6)) }
        row.addView(Kit.icon(a, R.drawable.ic_info, Tok.MUTED, 18))
        val msg = Kit.text(a, a.getString(R.string.b14_role_off_notice), Tok.Type.BODY_S, Tok.MUTED)
        val msgParams = Kit.weight().apply { leftMargin = Tok.dp(a, 10) }
        row.addView(msg, msgParams)
        row.addView(Kit.textButton(a, a.getString(R.string.b14_turn_on)) {
            ask(a, RC_NOTICE) {}
        })
        row.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        val rowParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // An index outside 0..childCount falls back to appending at the end.
        if (index >= 0 && index <= parent.childCount) parent.addView(row, index, rowParams)
        else parent.addView(row, rowParams)
    }
}
