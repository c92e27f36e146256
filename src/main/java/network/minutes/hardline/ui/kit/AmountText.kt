package network.minutes.hardline.ui.kit

import android.content.Context
import android.text.TextPaint
import android.util.TypedValue
import android.widget.TextView
import network.minutes.hardline.hlp.AmountFit

/**
 * A single-line TextView that shrinks its text to fit the available width
 * rather than clipping or ellipsizing it.
 *
 * The base size is remembered and the fit is re-measured against it on every
 * measure pass.
 */
class AmountText(c: Context, private val minSp: Float = 11f) : TextView(c) {

    private var basePx = 0f
    private val probe = TextPaint()

    init {
        setSingleLine(true)
        // Never ellipsize; the text shrinks instead.
        ellipsize = null
        setHorizontallyScrolling(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the first measure takes the base from textSize; later passes have already shrunk
        // textSize, so the base must not be re-read from it.
        if (basePx <= 0f) basePx = textSize
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val proposed = MeasureSpec.getSize(widthMeasureSpec)
        // Cap the width at maxWidth when one is set.
        val maxW = if (maxWidth !in 1..Int.MAX_VALUE - 1) proposed else
            if (mode == MeasureSpec.UNSPECIFIED) maxWidth else minOf(proposed, maxWidth)
        val avail = maxW - (compoundPaddingLeft + compoundPaddingRight)
        val s = text?.toString().orEmpty()

        // With no text, no room, or an unbounded width, there is nothing to fit, so the base size
        // is kept.
        val want = if (avail <= 0 || s.isEmpty() ||
            (mode == MeasureSpec.UNSPECIFIED) && (maxWidth !in 1 until Int.MAX_VALUE)
        ) basePx else {
            // Trial sizes go on a copy so the view's own paint is left unchanged.
            probe.set(paint)
            val floor = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, minSp, resources.displayMetrics)
            AmountFit.sizePx(basePx, floor, avail.toFloat()) { sp -> probe.textSize = sp; probe.measureText(s) }
        }
        // setTextSize requests a new layout, so it is skipped when the size already matches.
        if (want != textSize) setTextSize(TypedValue.COMPLEX_UNIT_PX, want)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /** Set the headline size; the fit re-measures against it from now on. */
    fun setBaseSp(sp: Float) {
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)
        basePx = px
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
    }
}
