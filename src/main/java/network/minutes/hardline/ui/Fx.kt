package network.minutes.hardline.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.TextView

import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.kit.Tok

/**
 * Haptic, sound and motion feedback. Haptics and motion are no-ops unless
 * Prefs.feedback is true.
 */
object Fx {

    /**
     * Starts true, so confirmTone() can play before any other call has read the setting.
     */
    @Volatile private var feedbackOn: Boolean = true
    private fun refresh(context: Context): Boolean {
        feedbackOn = Prefs.feedback(context)
        return feedbackOn
    }

    /** Confirm haptic; falls back to a long press before API 30. */
    fun confirm(v: View) {
        if (!refresh(v.context)) return
        v.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.LONG_PRESS,
        )
    }

    /** Short two-tone chime on the music stream, gated on the last known feedback setting. */
    fun confirmTone() {
        // Uses the cached flag from the last haptic or motion call, since no context is passed to
        // re-read the setting.
        if (!feedbackOn) return
        try {
            val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 55)
            tg.startTone(ToneGenerator.TONE_DTMF_3, 110)
            // The second tone starts at 150ms, after the first 110ms tone ends. Release comes at
            // 410ms, after the second tone ends at 310ms.
            Handler(Looper.getMainLooper()).postDelayed({
                tg.startTone(ToneGenerator.TONE_DTMF_9, 160)
                Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, 260)
            }, 150)
        } catch (_: Exception) { /* tone generator unavailable; stay silent */ }
    }

    /** Keyboard-tap haptic. */
    fun key(v: View) {
        if (!refresh(v.context)) return
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    /** Animations run only when feedback is on and the system animator
     *  duration scale is not zero. */
    fun motionOn(ctx: Context): Boolean {
        if (!refresh(ctx)) return false
        // An unset or unreadable scale counts as 1, so motion stays on.
        val scale = try { Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) } catch (_: Exception) { 1f }
        return scale != 0f
    }

    /** Reject haptic; falls back to a long press before API 30. */
    fun reject(v: View) {
        if (!refresh(v.context)) return
        v.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT
            else HapticFeedbackConstants.LONG_PRESS,
        )
    }

    // An 8dp horizontal shake that dies down over 320ms. Honors the motion setting.
    fun shake(v: View) {
        if (!motionOn(v.context)) return
        val a = Tok.dpf(v.context, 8f); val b = -a
        // Peaks go 8, -8, 4.8, -4.8 dp, then back to 0.
        ObjectAnimator.ofFloat(v, View.TRANSLATION_X, 0f, a, b, a * 0.6f, b * 0.6f, 0f).setDuration(320).start()
    }

    // Fades and slides in the first 8 views, 40ms apart; later views, or all of
    // them when motion is off, are shown at once.
    fun stagger(vararg views: View) {
        // With no views there is nothing to animate, so the cached flag is used and no setting is
        // read.
        val on = if (views.isNotEmpty()) motionOn(views[0].context) else feedbackOn
        views.forEachIndexed { i, v ->
            if (!on || i >= 8) {
                v.alpha = 1f; v.translationY = 0f
                return@forEachIndexed
            }
            v.alpha = 0f; v.translationY = Tok.dpf(v.context, 10f)
            // The eighth view (i = 7) starts at 280ms and settles at 560ms.
            v.animate().alpha(1f).translationY(0f).setStartDelay(i * 40L)
                .setInterpolator(ENTER).setDuration(280).start()
        }
    }

    /** Selection tick haptic. */
    fun tick(v: View) {
        if (!refresh(v.context)) return
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    // Prints text one character per step with a clock-tick haptic on every
    // third character; onDone runs once the last character is shown.
    fun ticker(tv: TextView, text: String, stepMs: Long = 22, onDone: (() -> Unit)? = null) {
        tv.text = ""
        val h = Handler(Looper.getMainLooper())
        // Empty text posts nothing, so onDone never runs.
        text.indices.forEach { i ->
            h.postDelayed({
                tv.text = text.substring(0, i + 1)
                // Ticks on characters 0, 3, 6 and so on.
                if (i % 3 == 0 && refresh(tv.context)) tv.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                if (i == text.length - 1) onDone?.invoke()
            }, i * stepMs)
        }
    }

    // Like ticker(), without haptics or a completion callback.
    fun typewriter(tv: TextView, text: String, stepMs: Long = 14) {
        tv.text = ""
        val h = Handler(Looper.getMainLooper())
        text.indices.forEach { i -> h.postDelayed({ tv.text = text.substring(0, i + 1) }, i * stepMs) }
    }

    // Enter and exit easing curves.
    val ENTER = PathInterpolator(0.2f, 0f, 0f, 1f)
    val EXIT = PathInterpolator(0.3f, 0f, 1f, 1f)
}
