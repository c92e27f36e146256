package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.ui.Fx
import network.minutes.hardline.ui.HelpActivity

/**
 * Context help: per-page explanation plus a link to the full Help guide.
 */
object ContextHelp {

    /**
     * The "?" button itself; tapping it shows the help sheet for [title].
     */
    fun button(a: Activity, title: String, twoLines: String, helpQ: String? = null): View =
        Kit.iconButton(a, R.drawable.ic_info, a.getString(R.string.b14_help_about, title), Tok.MUTED) {
            show(a, title, twoLines, helpQ)
        }

    /** Takes the title as a string resource. */
    fun button(a: Activity, titleRes: Int, twoLines: String, helpQ: String? = null): View =
        button(a, a.getString(titleRes), twoLines, helpQ)

    /**
     * Add the button to a page's top bar, found by its "topbar" tag.
     *
     * Idempotent: the button is tagged, so a bar that already has one is left
     * as it is.
     */
    fun attach(a: Activity, titleRes: Int, twoLinesRes: Int, helpQ: String? = null) {
        // True when the bar has the button, whether added now or already there. False only when no
        // "topbar" view is found.
        fun tryAdd(): Boolean {
            val bar = a.window?.decorView?.findViewWithTag<LinearLayout>("topbar") ?: return false
            // The tag check keeps repeated attach calls from adding a second button.
            if (bar.findViewWithTag<View>("ctxhelp") != null) return true
            val btn = button(a, a.getString(titleRes), a.getString(twoLinesRes), helpQ)
            btn.tag = "ctxhelp"
            bar.addView(btn)
            return true
        }
        // Only one retry. If the bar is still missing when the posted call runs, no button is
        // added.
        if (!tryAdd()) {
            // The bar may not be there yet; try once more later.
            a.window?.decorView?.post { tryAdd() }
        }
    }

    fun show(a: Activity, title: String, twoLines: String, helpQ: String? = null) {
        Sheet(a, title).apply {
            note(twoLines, Tok.Type.BODY, Tok.MUTED)
            // Opens the full Help guide, at helpQ when given.
            foot(
                Kit.secondary(a, a.getString(R.string.b14_help_more), ) {
                    Fx.tick(it)
                    // The sheet is dismissed before the Help guide is started.
                    dismiss()
                    a.startActivity(
                        Intent(a, HelpActivity::class.java).apply {
                            // With no helpQ the extra is left out entirely, not put as null.
                            if (helpQ != null) putExtra("help_q", helpQ)
                        })
                }, 20)
            foot(
                Kit.textButton(a, a.getString(R.string.b14_got_it), Tok.MUTED)
                { dismiss() }, 4, 48)
            show()
        }
    }
}
