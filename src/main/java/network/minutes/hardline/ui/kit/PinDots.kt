/*
 * Draws a centered row of circular PIN dots. Each call to set removes and rebuilds every dot,
 * filling the first count with the text color and outlining the rest, so callers pass the current
 * digit count after each change.
 */
package network.minutes.hardline.ui.kit

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import kotlin.math.max

/**
 * PIN dots (at least four) that fill as digits are entered.
 */
class PinDots(c: Context) : LinearLayout(c) {
    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER
        // keep the dots out of the accessibility reading order
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    fun set(count: Int) {
        removeAllViews()
        // Never fewer than four dots: count 2 gives four dots, two filled and two outlined, while
        // count 6 gives six filled.
        val n = max(4, count)
        for (i in 0 until n) {
            val d = View(context)
            val gd = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // Empty dots get an outline at least 2 pixels wide, even where 1dp is narrower.
                if (i < count) setColor(Tok.TEXT)
                else { setColor(Color.TRANSPARENT); setStroke(Tok.dp(context, 1).coerceAtLeast(2), Tok.STROKE) }
            }
            d.background = gd
            val s = Tok.dp(context, 12)
            val lp = LayoutParams(s, s).apply { leftMargin = Tok.dp(context, 7); rightMargin = Tok.dp(context, 7) }
            addView(d, lp)
        }
    }
}
