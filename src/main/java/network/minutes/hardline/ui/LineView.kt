package network.minutes.hardline.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import network.minutes.hardline.ui.kit.Tok

/**
 * Single rule. At rest: a faint hairline with an ambient pulse. While
 * running progress: a crisp bar filling left to right.
 */
class LineView(ctx: Context, set: AttributeSet?) : View(ctx, set) {

    private val ink = Tok.TEXT
    // Faint hairline derived from the ink colour with a low alpha.
    private val hair = Paint().apply { color = (ink and 0x00FFFFFF) or 0x17000000; strokeWidth = 2f }
    /**
     * No colour is set here because the gradient shader assigned in onDraw supplies it.
     */
    private val pulse = Paint().apply { strokeWidth = 2f }
    private val fill = Paint().apply { color = ink; strokeWidth = 2f }
    /**
     * A negative value selects the pulse branch in onDraw, and any value from 0 draws the fill
     * bar.
     */
    private var progress = -1f // -1 = ambient pulse; 0..1 = progress
    private var t = -0.35f // pulse sweep position
    private var anim: ValueAnimator? = null

    /**
     * Stops the infinite pulse so it no longer invalidates a detached view.
     */
    override fun onDetachedFromWindow() {
        anim?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        canvas.drawLine(0f, y, width.toFloat(), y, hair)
        if (progress >= 0f) {
            canvas.drawLine(0f, y, width * progress, y, fill)
        } else {
            // The segment is 30% of the width, so a width of 1000 gives a 300 px segment.
            val segW = width * 0.30f
            val xs = width * t
            // The segment fades from transparent at both ends to full ink in the middle.
            pulse.shader = LinearGradient(
                xs, y, xs + segW,
                y,
                intArrayOf(ink and 0x00FFFFFF, ink, ink and 0x00FFFFFF),
                null,
                Shader.TileMode.CLAMP,
            )
            canvas.drawLine(xs, y, xs + segW, y, pulse)
        }
    }

    // Ambient pulse: a faint ink segment glides left to right and repeats.
    fun pulseForever() {
        progress = -1f
        anim?.cancel()
        // Starting at -0.35 puts the 0.30-wide segment wholly off the left edge (-0.35 to -0.05),
        // and 1.35 puts it wholly off the right.
        anim = ValueAnimator.ofFloat(-0.35f, 1.35f).apply {
            duration = 1800 // one glide across the rule
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { t = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun runProgress(durationMs: Long, onEnd: (() -> Unit)? = null) {
        // Only one animator drives the view at a time.
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            // onAnimationEnd also fires when the animator is cancelled, so onEnd also runs after a
            // later call or a detach.
            if (onEnd != null) addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) = onEnd()
            })
            start()
        }
    }
}
