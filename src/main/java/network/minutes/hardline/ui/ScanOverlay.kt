package network.minutes.hardline.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * The viewfinder drawn over the camera picture while scanning: the picture outside a centred
 * square is dimmed, and the square gets corner marks. [flash] fills the square white for a moment
 * when a code was read.
 */
class ScanOverlay(ctx: Context) : View(ctx) {

    private val dim = Paint().apply { color = 0x99050505.toInt() }
    private val marks = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint().apply { color = 0xFFFFFFFF.toInt() }
    private val window = RectF()
    private val path = Path()
    private var flashAlpha = 0

    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    /** A short white fill of the window that fades out. */
    fun flash() {
        flashAlpha = 200
        invalidate()
        postDelayed({ flashAlpha = 0; invalidate() }, 120)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The window is two thirds of the shorter side, a little above the middle.
        val side = minOf(w, h) * 2f / 3f
        val left = (w - side) / 2f; val top = (h - side) / 2.4f
        window.set(left, top, left + side, top + side)
        canvas.drawRect(0f, 0f, w, window.top, dim)
        canvas.drawRect(0f, window.bottom, w, h, dim)
        canvas.drawRect(0f, window.top, window.left, window.bottom, dim)
        canvas.drawRect(window.right, window.top, w, window.bottom, dim)
        if (flashAlpha > 0) { fill.alpha = flashAlpha; canvas.drawRect(window, fill) }
        // Each corner mark runs a sixth of the side along both edges.
        val m = side / 6f
        path.reset()
        for ((x, dx) in listOf(window.left to m, window.right to -m))
            for ((y, dy) in listOf(window.top to m, window.bottom to -m)) {
                path.moveTo(x, y + dy); path.lineTo(x, y); path.lineTo(x + dx, y)
            }
        canvas.drawPath(path, marks)
    }
}
