package network.minutes.hardline.ui.kit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import network.minutes.hardline.R

/**
 * Explains a permission in a sheet before asking the system for it, and
 * points to the app's settings once it is permanently denied.
 */
object PermissionGate {

    /** Set when a settings sheet shown from [request] reported the denial itself. */
    private var suppressNext = false

    private fun ui(c: Context) = c.getSharedPreferences("telrpc_ui", Context.MODE_PRIVATE)
    /**
     * "android.permission.CAMERA" becomes "asked_CAMERA".
     */
    private fun askedKey(p: String) = "asked_${p.substringAfterLast('.')}"

    /** True if [p] is denied and the system will no longer show the prompt. */
    fun permanentlyDenied(a: Activity, p: String): Boolean =
        !granted(a, p) && ui(a).getBoolean(askedKey(p), false) &&
            !a.shouldShowRequestPermissionRationale(p)

    fun granted(c: Context, p: String): Boolean =
        c.checkSelfPermission(p) ==
            PackageManager.PERMISSION_GRANTED

    fun request(a: Activity, p: String, rc: Int) {
        // Reports a grant at once (0 is PERMISSION_GRANTED) without showing any sheet.
        if (granted(a, p)) { a.onRequestPermissionsResult(rc, arrayOf(p), intArrayOf(0)); return }
        // Permanently blocked: no system prompt can appear, so go straight
        // to the settings sheet.
        if (permanentlyDenied(a, p)) {
            settingsSheet(a, p) {
                // Runs on every dismissal, including after Open settings. The flag makes the next
                // afterDenial call skip its sheet, so no second one opens.
                suppressNext = true
                deny(a, p, rc)
            }
            return
        }
        val (title, body) = copy(a, p)
        // Continue sets this before dismissing, since dismissal fires onDismiss and would
        // otherwise report a denial.
        var handled = false
        val s = Sheet(a, title)
        s.note(body, Tok.Type.BODY, Tok.MUTED)
        s.foot(Kit.primary(a, a.getString(R.string.perm_continue)) {
            handled = true
            s.dismiss()
            // Recorded before asking so permanentlyDenied can tell "never asked" from "blocked";
            // the rationale check is false in both cases.
            ui(a).edit().putBoolean(askedKey(p), true).apply()
            // For CALL_PHONE the result carries two permissions.
            a.requestPermissions(withEndCall(p), rc)
        }, top = 20)
        s.foot(Kit.textButton(a, a.getString(R.string.perm_not_now), Tok.MUTED) { s.dismiss() },
            4, 48)
        // Any dismissal without Continue is reported as a denial.
        s.onDismiss { if (!handled) deny(a, p, rc) }
        s.show()
    }

    /** Sheet pointing at the app's own settings page for a denied permission. */
    fun settingsSheet(a: Activity, p: String, onDismiss: (() -> Unit)?) {
        val camera = p == Manifest.permission.CAMERA
        val s = Sheet(a, a.getString(
            if (camera) R.string.perm_camera_off_title else R.string.perm_call_off_title))
        s.note(a.getString(
            if (camera) R.string.perm_camera_off_body else R.string.perm_call_off_body),
            Tok.Type.BODY, Tok.MUTED)
        s.foot(Kit.primary(a, a.getString(R.string.perm_open_settings)) {
            s.dismiss()
            // A missing settings screen is ignored; the sheet is already closed.
            try {
                a.startActivity(Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", a.packageName, null)))
            } catch (_: Exception) { }
        }, top = 20)
        s.foot(Kit.textButton(a, a.getString(R.string.perm_not_now), Tok.MUTED) { s.dismiss() },
            4, 48)
        s.onDismiss { onDismiss?.invoke() }
        s.show()
    }

    /**
     * Requests ANSWER_PHONE_CALLS once, and only when CALL_PHONE is already
     * granted.
     */
    fun askEndCallOnce(a: Activity) {
        val p = Manifest.permission.ANSWER_PHONE_CALLS
        // A CALL_PHONE request already includes ANSWER_PHONE_CALLS (see withEndCall).
        if (!granted(a, Manifest.permission.CALL_PHONE) || granted(a, p)
            || ui(a).getBoolean(askedKey(p), false)) return
        // Marked before the request, so a request that throws is not retried either.
        ui(a).edit().putBoolean(askedKey(p), true).apply()
        try { a.requestPermissions(arrayOf(p), RC_END_CALL) } catch (_: Exception) { }
    }
    const val RC_END_CALL = 4723

    /**
     * Adds ANSWER_PHONE_CALLS to a CALL_PHONE request so both are asked
     * in one system dialog.
     */
    fun withEndCall(requested: String): Array<String> {
        val p = Manifest.permission.ANSWER_PHONE_CALLS
        return if (requested == Manifest.permission.CALL_PHONE) arrayOf(requested, p)
        else arrayOf(requested)
    }

    /** Shows the settings sheet after a permanent denial, unless that denial
     *  was reported by dismissing a settings sheet. */
    fun afterDenial(a: Activity, p: String) {
        // One-shot: the next call clears it, whatever permission that call is for.
        if (suppressNext) {
            suppressNext = false
            return
        }
        if (permanentlyDenied(a, p)) settingsSheet(a, p, null)
    }

    /**
     * Any permission other than CAMERA gets the call copy.
     */
    private fun copy(c: Context, p: String) = when (p) {
        Manifest.permission.CAMERA ->
            c.getString(R.string.perm_camera_title) to c.getString(R.string.perm_camera_body)
        else ->
            c.getString(R.string.perm_call_title) to c.getString(R.string.perm_call_body)
    }

    private fun deny(a: Activity, p: String, rc: Int) {
        // No result is delivered to a finishing activity.
        if (!a.isFinishing) {
            a.onRequestPermissionsResult(rc, arrayOf(p), intArrayOf(PackageManager.PERMISSION_DENIED))
        }
    }
}
