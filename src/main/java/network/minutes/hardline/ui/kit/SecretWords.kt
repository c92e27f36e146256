/*
 * Keeps a seed word out of what screen readers speak until the user taps it. protectShown sets a
 * hidden label, then an accessibility delegate rewrites every event and node so they carry only
 * label(), chosen by a reveal deadline. A tap pushes the deadline forward and posts a runnable
 * that hides the word again.
 */
package network.minutes.hardline.ui.kit

import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView

/**
 * Seed-word presentation for accessibility: the spoken label keeps the word hidden until the
 * view is tapped, and views are marked accessibility-data-sensitive on API 34+.
 */
object SecretWords {
    @JvmStatic
    fun label(n: Int, word: String, show: Boolean) = if (show) "Word $n, $word"
        else "Word $n, hidden. Double-tap to hear it"

    /** Masks [word]'s spoken label; a tap reveals it for [REVEAL_MS]. */
    @JvmStatic
    fun protectShown(tv: TextView, n: Int, word: String) {
        sensitive(tv)
        // Deadline in epoch ms, where 0 means hidden. A tap at t=1000 keeps the word spoken until
        // t=16000.
        var reveal = 0L
        fun revealed() = System.currentTimeMillis() < reveal
        tv.contentDescription = label(n, word, false)
        tv.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityEvent(h: View, e: AccessibilityEvent) {
                super.onInitializeAccessibilityEvent(h, e)
                // Strips the view's own text, so the word reaches accessibility services only
                // through the label.
                e.text.clear(); e.text.add(label(n, word, revealed())); e.contentDescription = null
            }
            override fun onInitializeAccessibilityNodeInfo(h: View, i: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(h, i)
                i.text = null; i.contentDescription = label(n, word, revealed())
                i.addAction(AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_CLICK, "hear this word"))
            }
            override fun onPopulateAccessibilityEvent(h: View, e: AccessibilityEvent) {
                e.text.clear(); e.text.add(label(n, word, revealed()))
            }
        }
        val hide = Runnable { reveal = 0L; tv.contentDescription = label(n, word, false) }
        tv.isClickable = true
        tv.setOnClickListener {
            reveal = System.currentTimeMillis() + REVEAL_MS
            tv.contentDescription = label(n, word, true)
            // The focus event prompts the screen reader to read the updated label.
            tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            // Removing before posting restarts the full window on a repeated tap, rather than
            // letting an earlier hide cut it short.
            tv.removeCallbacks(hide)
            tv.postDelayed(hide, REVEAL_MS)
        }
    }

    /** Auto-hide window for a tapped-reveal word. */
    const val REVEAL_MS = 15_000L

    @JvmStatic
    fun sensitive(v: View) {
        // Below API 34 nothing is marked.
        if (Build.VERSION.SDK_INT >= 34) v.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_YES)
    }
}
