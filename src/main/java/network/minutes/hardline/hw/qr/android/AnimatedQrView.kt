package network.minutes.hardline.hw.qr.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.concurrent.ConcurrentHashMap
import network.minutes.hardline.hw.core.QrAnimation

/**
 * Plays a [QrAnimation] as an animated QR code. Frames are encoded into bitmaps
 * OFF the main thread and cached by frame index; the main thread ticks at
 * [QrAnimation.framesPerSecond] and only advances once the next frame is ready.
 */
class AnimatedQrView @JvmOverloads constructor(context: Context) : View(context) {

    // Playback state is touched on the main thread (tick runnable, show/stop).
    // Background encode work only reads the frame source.
    private val main = Handler(Looper.getMainLooper())   // main-thread work only
    private val worker = HandlerThread("qr-encode").apply { start() }  // background encode only
    private val bg = Handler(worker.looper)
    // Keyed by frame INDEX. Written by the bg thread, read on the main thread → ConcurrentHashMap.
    private val cache = ConcurrentHashMap<Int, Bitmap>()
    /**
     * With filtering off, scaling is nearest-neighbour and module edges stay sharp.
     */
    private val paint = Paint().apply { isFilterBitmap = false; isAntiAlias = false } // keep QR modules crisp

    private var anim: QrAnimation? = null
    private var running = false
    // Frame INDEX to show next.
    private var index = 0
    // Bumped by show(); an in-flight encode from an older animation stops
    // instead of filling the cache with stale frames.
    @Volatile private var generation = 0
    private var current = -1
    private val dst = Rect()
    /** Diagnostics: frames actually displayed since the last [show]. */
    var framesShown = 0
        private set

    init { keepScreenOn = true; setBackgroundColor(0xFFFFFFFF.toInt()) }

    private val tick = object : Runnable {
        override fun run() {
            val a = anim ?: return
            if (!running) return
            // A single-part animation is shown once and then left on screen.
            if ((a.partCount > 1 || current != 0) && cache.containsKey(index)) {
                // On the first advance current is -1, so nothing is removed.
                cache.remove(current)   // release the frame we just finished showing
                current = index
                framesShown++
                invalidate()
                if (a.partCount > 1) index++
                prefetch(index, generation)
            }
            // Integer period: at 8 fps this is 125 ms. The max(1, ...) keeps a zero or negative
            // rate from dividing by zero.
            main.postDelayed(this, 1000L / Math.max(1, a.framesPerSecond))
        }
    }

    public override fun onDraw(c: Canvas) {
        anim ?: return
        val bm = cache[current] ?: return
        val size = Math.min(width, height)
        // Whole-number scale, at least 1, so every module keeps the same pixel width. For example,
        // a 600 px view and a 37 px bitmap give scale 16, side 592 and offsets of 4.
        val scale = Math.max(1, size / bm.width)
        val side = bm.width * scale
        val left = (width - side) / 2
        val top = (height - side) / 2
        dst.set(left, top, left + side, top + side)
        c.drawBitmap(bm, null, dst, paint)
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Square, fill the given width; never taller than the space offered.
        val h = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) w
                else Math.min(w, MeasureSpec.getSize(heightMeasureSpec))
        setMeasuredDimension(w, h)
    }

    // ---- animation + encode + cache + pre-fetch ----

    fun show(a: QrAnimation) {
        generation++           // invalidate any in-flight encode from the old animation
        cache.clear()
        anim = a
        index = 0
        current = -1
        framesShown = 0
        // Frames are encoded lazily, a few at a time, off the main thread, as the tick advances.
        prefetch(0, generation)
        // The tick is posted only when not already running. A second show reuses the running tick,
        // which picks up the new anim.
        if (!running) { running = true; main.post(tick) }
    }

    fun stop() {
        running = false
        main.removeCallbacks(tick)
        bg.removeCallbacksAndMessages(null)
        cache.clear()
    }

    /**
     * The encode thread is quit after stop() has dropped its pending posts. A detached view cannot
     * encode again.
     */
    public override fun onDetachedFromWindow() { super.onDetachedFromWindow(); stop(); worker.quitSafely() }

    /** Encode one frame's text into a QR bitmap (one pixel per module). */
    private fun encode(s: String): Bitmap {
        val hints: Map<EncodeHintType, Any> = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L, EncodeHintType.MARGIN to 4)
        // With a requested size of 0×0, the writer returns its minimum matrix: one pixel per
        // module, with the 4-module quiet zone included.
        val m = QRCodeWriter().encode(s, BarcodeFormat.QR_CODE, 0, 0, hints)
        val w = m.width; val h = m.height
        val pix = IntArray(w * h)
        for (y in 0 until h) { val base = y * w; for (x in 0 until w) { pix[base + x] = if (m[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() } }
        return Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun prefetch(from: Int, gen: Int) {
        val a = anim ?: return
        // Pre-fetch the next few frames so there's encode headroom without ever
        // rendering the whole set.
        val depth = if (a.partCount > 1) 4 else 1   // lookahead so encoding the next frames overlaps display
        bg.post {
            for (k in from until from + depth) {
                // Checked before each frame, so a show() mid-loop stops the remaining encodes of
                // the old animation.
                if (gen != generation) return@post
                val idx = k
                if (!cache.containsKey(idx)) {
                    val bm = encode(a.frame(idx))
                    // A show() during the encode makes this frame stale; do not store it.
                    if (gen != generation) return@post
                    cache[idx] = bm
                }
                // A single-part animation only ever needs frame 0.
                if (a.partCount <= 1) break
            }
        }
    }
}
