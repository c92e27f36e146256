package network.minutes.hardline.ui.kit

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import network.minutes.hardline.ui.Fx

/**
 * Loading rule: determinate [fraction] (eased), or an ambient [pulse]
 * traveler while there's no number yet. Hairline track, solid ink
 * fill/traveler.
 */
class ProgressLine(c: Context) : View(c) {
    private val track = Paint().apply { color = Tok.HAIRLINE; isAntiAlias = true }
    private val ink = Paint().apply { color = Tok.TEXT; isAntiAlias = true }
    private var mode = 0 // 0 rest · 1 pulse · 2 determinate
    private var shown = 0f // eased determinate value
    private var t = 0f // pulse traveler position
    private var anim: ValueAnimator? = null

    /** Glide the determinate value to [f] (clamped 0..1); takes over from pulse. */
    fun fraction(f: Float) {
        val target = f.coerceIn(0f, 1f)
        // Entering determinate mode starts the fill from zero, not from the pulse position.
        if (mode != 2) { anim?.cancel(); mode = 2; shown = 0f }
        if (target == shown) { invalidate(); return }
        anim?.cancel()
        if (!Fx.motionOn(context)) { shown = target; invalidate(); return }
        anim = ValueAnimator.ofFloat(shown, target).apply {
            duration = 280; interpolator = Fx.ENTER
            addUpdateListener { shown = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /** Indeterminate sweep — for when there is genuinely no number yet. */
    fun pulse() {
        // A repeat call while sweeping is ignored, so the sweep doesn't restart.
        if (mode == 1 && anim?.isRunning == true) return
        mode = 1
        anim?.cancel()
        // -1 is below the -0.5 threshold in onDraw, which draws it as a dimmed full bar.
        if (!Fx.motionOn(context)) { t = -1f; invalidate(); return } // static full bar = calm "busy"
        // The traveler is 0.3 of the width, so starting at -0.3 slides it in from off the left
        // edge. At width 300 and t 0.5 it spans 150 to 240.
        anim = ValueAnimator.ofFloat(-0.3f, 1f).apply {
            duration = 2400; repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { t = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /** Let go entirely (rest). */
    fun stop() { anim?.cancel(); anim = null; mode = 0; invalidate() }

    // Cancel so a repeating pulse doesn't outlive the view.
    override fun onDetachedFromWindow() { anim?.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val full = width.toFloat(); val h = height.toFloat()
        c.drawRect(0f, 0f, full, h, track)
        when (mode) {
            1 -> {
                // Alpha goes back to 255 so later fills aren't dimmed.
                if (t < -0.5f) { ink.alpha = 110; c.drawRect(0f, 0f, full, h, ink); ink.alpha = 255; return }
                val seg = 0.3f * full
                val l = (t * full).coerceAtLeast(0f)
                val r = (t * full + seg).coerceAtMost(full)
                c.drawRect(l, 0f, r, h, ink)
            }
            2 -> c.drawRect(0f, 0f, full * shown, h, ink)
        }
    }
}
