package network.minutes.hardline.ui.kit

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.widget.Button
import network.minutes.hardline.R
import network.minutes.hardline.ui.Fx

/**
 * A button that acts only after it has been held down for [HOLD_MS]: a fill grows under the
 * label while it is held, and letting go early undoes it. Fires once until [reset].
 * [danger] and [destructive] draw it in the danger colours.
 */
@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
class HoldButton(
    c: Context, label: String, danger: Boolean = false, destructive: Boolean = false,
    action: () -> Unit,
) : Button(c) {

    /** What a completed hold runs. */
    var onHold: () -> Unit = action

    private var fraction = 0f
    private var fired = false
    private var anim: ValueAnimator? = null
    private val fill = Paint().apply { color = (if (danger || destructive) Tok.DANGER else Tok.CONFIRM) and 0x00FFFFFF or 0x55000000 }

    init {
        text = label
        isAllCaps = false
        stateListAnimator = null
        setBackgroundResource(if (danger || destructive) R.drawable.btn_destructive else R.drawable.btn_primary)
        Tok.style(this, Tok.Type.BODY_L, if (danger || destructive) Tok.DANGER else Tok.INK)
        typeface = Tok.semibold
        minHeight = Tok.dp(c, 56)
        // Pressing the key or the button for accessibility services completes the hold at once.
        setOnClickListener { if (!fired && !isPressed) complete() }
        setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { if (!fired && isEnabled) begin(); isPressed = true; true }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { isPressed = false; if (!fired) undo(); true }
                else -> true
            }
        }
    }

    private fun begin() {
        Fx.tick(this)
        anim?.cancel()
        anim = ValueAnimator.ofFloat(fraction, 1f).apply {
            duration = (HOLD_MS * (1f - fraction)).toLong()
            addUpdateListener { fraction = it.animatedValue as Float; invalidate(); if (fraction >= 1f) complete() }
            start()
        }
    }

    private fun undo() {
        anim?.cancel(); anim = null
        fraction = 0f; invalidate()
    }

    private fun complete() {
        if (fired) return
        fired = true
        fraction = 1f; invalidate()
        Fx.confirm(this)
        onHold()
    }

    /** Makes the button ready to be held again. */
    fun reset() {
        fired = false
        undo()
    }

    override fun onDraw(canvas: Canvas) {
        if (fraction > 0f) canvas.drawRect(0f, 0f, width * fraction, height.toFloat(), fill)
        super.onDraw(canvas)
    }

    companion object {
        const val HOLD_MS = 1200L
    }
}
