package network.minutes.hardline.ui

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Tok
import network.minutes.hardline.ui.kit.TopBar

/**
 * Builds a screen the same way every time:
 *
 *     val body = Page.build(activity, "TITLE")
 *     Page.section(activity, body, "What this is")
 *     Page.para(activity, body, "...")
 *
 * `build` owns the chrome (scroll, heading, top bar) and returns the column
 * the content goes into; `section` and `para` add to that column.
 */
object Page {

    /**
     * Replaces the activity's whole content view, so call it before section or para.
     */
    fun build(
        a: Activity,
        headline: String
    ): LinearLayout {
        val col = Kit.col(a)
        // 8dp above the headline and 32dp below the last item.
        col.setPadding(0, Tok.dp(a, 8), 0, Tok.dp(a, 32))
        col.addView(
            Kit.text(a, headline, Tok.Type.HEADLINE).apply {
                setPadding(Tok.dp(a, 20), 0, Tok.dp(a, 20), Tok.dp(a, 8))
                // Marks the title as a heading for accessibility services.
                setAccessibilityHeading(true)
            }
        )

        // The scroll view paints the page background.
        a.setContentView(
            ScrollView(a).apply {
                setBackgroundColor(Tok.INK)
                addView(col)
            },
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // These run only once the scroll view is the activity's content.
        TopBar.install(a)
        Edge.fit(a)
        return col
    }

    fun section(a: Activity, body: LinearLayout, title: String) {
        body.addView(
            Kit.section(a, title).apply {
                // The 20dp side insets match the headline and paragraphs.
                setPadding(Tok.dp(a, 20), Tok.dp(a, 20), Tok.dp(a, 20), Tok.dp(a, 8))
            }
        )
    }

    fun para(
        a: Activity,
        body: LinearLayout,
        text: CharSequence,
        colour: Int = Tok.MUTED,
        topDp: Int = 6,
        top: Int = topDp,
        bottom: Int = 0
    ) {
        val v = Kit.text(a, text, Tok.Type.BODY, colour).apply {
            setPadding(Tok.dp(a, 20), 0, Tok.dp(a, 20), 0)
        }
        // top (or topDp) becomes the top margin, 6dp by default; bottom the bottom margin.
        body.addView(v, Kit.matchWrap(top, a).apply { bottomMargin = Tok.dp(a, bottom) })
    }
}
