package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import network.minutes.hardline.R

/**
 * The top bar for a screen: a 56dp row with an optional back button and a
 * single-line semibold BODY_L title. [install] docks it above the activity's
 * own content.
 */
object TopBar {

    /**
     * Install the bar over the activity's own content. The current content view
     * is wrapped in a vertical column with the bar on top; content that is
     * already wrapped is left as it is.
     *
     * @param activity the host screen; the back button calls its onBackPressed().
     * @param title the screen's title, or null for none.
     */
    fun install(activity: Activity, title: String? = null): LinearLayout {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        val page = root.getChildAt(0)
        val bar = view(activity, title) { activity.onBackPressed() }
        // Content already wrapped by a previous call stays put.
        if (page == null || root.getChildAt(0).tag == "topbar-wrap") {
            // On this path the new bar is returned without being attached to any view.
            return bar
        }
        // A view can have only one parent, so the content is detached from the root before the
        // column adopts it; otherwise addView throws.
        root.removeView(page)
        val col = Kit.col(activity)
        // This tag is what the check above matches, so a second install call finds the column and
        // leaves it alone.
        col.tag = "topbar-wrap"
        col.setBackgroundColor(Tok.INK)
        col.addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Tok.dp(activity, 56)))
        // Zero height with weight 1 gives the content all the space left below the 56dp bar.
        col.addView(page, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(col, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return bar
    }

    /** Build the bar view: back button (or a spacer when [onBack] is null) and title. */
    fun view(context: Context, title: String?, onBack: (() -> Unit)?): LinearLayout {
        val bar = Kit.row(context)
        bar.minimumHeight = Tok.dp(context, 56)
        bar.setPadding(Tok.dp(context, 4), 0, Tok.dp(context, 8), 0)
        if (onBack != null) {
            bar.addView(Kit.iconButton(
                context, R.drawable.ic_back, "Back", onTap = { onBack() }))
        } else {
            // Without a back button, a 16dp spacer keeps the title inset from the left edge.
            bar.addView(View(context),
                LinearLayout.LayoutParams(Tok.dp(context, 16), 1))
        }
        val label = TextView(context)
        label.text = title ?: ""
        Tok.style(label, Tok.Type.BODY_L, Tok.TEXT)
        label.typeface = Tok.semibold
        label.maxLines = 1
        label.ellipsize = TextUtils.TruncateAt.END
        // Only a real title is marked as a heading; an empty label is not.
        label.isAccessibilityHeading = title != null
        bar.addView(label, Kit.weight().apply {
            leftMargin = Tok.dp(context, 4)
        })
        bar.tag = "topbar"
        return bar
    }
}
