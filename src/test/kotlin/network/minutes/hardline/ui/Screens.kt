package network.minutes.hardline.ui

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.Vault
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helper: finds views of screens built in code by their words, taps them, follows starts. */
object Screens {
    /** Every view whose text, hint or description is [label] (or contains it, when [part]). */
    fun View.all(label: String, part: Boolean = false): List<View> {
        val words = listOfNotNull((this as? TextView)?.text, (this as? TextView)?.hint, contentDescription).map { it.toString() }
        val me = if (words.any { it == label || (part && it.contains(label)) }) listOf(this) else emptyList()
        return me + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(label, part) } else emptyList()
    }

    fun View.find(label: String, part: Boolean = false): View? = all(label, part).firstOrNull()

    /** Every text shown under this view, joined. */
    fun View.texts(): String = if (this is ViewGroup) (0 until childCount).joinToString(" ") { getChildAt(it).texts() }
        else (this as? TextView)?.text?.toString() ?: ""

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The wallet a restore leaves (its words in the vault's first slot, opened) on a phone that
     *  may call the line and read its call-backs: CALL_PHONE, the call-screening role, a network. */
    fun readyToCall() {
        val app = RuntimeEnvironment.getApplication()
        val words = "abandon ".repeat(11) + "about"
        Vault.saveMnemonicTo(app, 1, words)
        Accounts.open(app, words, "")
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperator("310260")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    }

    /** Taps the view labelled [label] on the screen, or on the sheet shown over it when [sheet]. */
    fun Activity.tap(label: String, sheet: Boolean = false) {
        val root = if (sheet) top() else window.decorView
        val hits = root.all(label)
        // A row's words sit in a child; the tap lands on the row that listens.
        fun tappable(x: View): View? { var v: View? = x; while (v != null && !v.isClickable) v = v.parent as? View; return v }
        val v = hits.firstOrNull { it.isClickable } ?: hits.firstNotNullOfOrNull { tappable(it) }
            ?: error("no '$label' to tap in: ${root.texts()}")
        v.performClick()
        idle()
    }

    /** The sheet in front, else the screen. */
    fun on(a: Activity): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: a.window.decorView

    /** The shown text view whose text is [text] (or, with [part], contains it). */
    fun find(v: View, text: String, part: Boolean = false): TextView? {
        if (!v.isShown) return null
        if (v is TextView && v.text.toString().let { if (part) it.contains(text) else it == text }) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text, part)?.let { return it }
        return null
    }

    /** Taps the nearest clickable view holding [text], on the sheet in front or else the screen. */
    fun tapShown(a: Activity, text: String, part: Boolean = false) {
        var v: View = find(on(a), text, part) ?: error("no \"$text\" in: ${on(a).texts()}")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /** The newest sheet's views. */
    fun top(): View = ShadowDialog.getLatestDialog()!!.window!!.decorView

    /** The screen this one started, created and resumed. */
    inline fun <reified T : Activity> Activity.follow(): T =
        Robolectric.buildActivity(T::class.java, shadowOf(this).nextStartedActivity).setup().get()
}
