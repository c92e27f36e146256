package network.minutes.hardline.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helper: finds views of screens built in code by their words, taps them, follows starts. */
object Screens {
    /** The first view whose text, hint or description is [label] (or contains it, when [part]). */
    fun View.find(label: String, part: Boolean = false): View? {
        val words = listOfNotNull((this as? TextView)?.text, (this as? TextView)?.hint, contentDescription).map { it.toString() }
        if (words.any { it == label || (part && it.contains(label)) }) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(label, part)?.let { return it }
        return null
    }

    /** Every text shown under this view, joined. */
    fun View.texts(): String = if (this is ViewGroup) (0 until childCount).joinToString(" ") { getChildAt(it).texts() }
        else (this as? TextView)?.text?.toString() ?: ""

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the view labelled [label] on the screen, or on the sheet shown over it when [sheet]. */
    fun Activity.tap(label: String, sheet: Boolean = false) {
        val root = if (sheet) top() else window.decorView
        var v = root.find(label) ?: error("no '$label' in: ${root.texts()}")
        // A row's words sit in a child; the tap lands on the row that listens.
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        idle()
    }

    /** The newest sheet's views. */
    fun top(): View = ShadowDialog.getLatestDialog()!!.window!!.decorView

    /** The screen this one started, created and resumed. */
    inline fun <reified T : Activity> Activity.follow(): T =
        Robolectric.buildActivity(T::class.java, shadowOf(this).nextStartedActivity).setup().get()
}
