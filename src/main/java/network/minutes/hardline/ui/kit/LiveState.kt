package network.minutes.hardline.ui.kit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View

import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.ui.Fx

class LiveState(
    private val a: Activity,
    private val keys: (String) -> Boolean = ::echoKey,
    private val history: Boolean = false,
    private val onChange: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var live = false

    // Coalesce bursts of relevant writes into one tick.
    private val fire = Runnable {
        // A posted tick can arrive after stop or after the activity starts finishing, so the state
        // is tested again here.
        if (live && !a.isFinishing && !a.isDestroyed) onChange()
    }

    // A relevant pref write (or any when the key is unknown) or a new history entry
    // schedules a refresh.
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
        if (k == null || keys(k)) poke()
    }
    private val historyListener: () -> Unit = { poke() }

    fun poke() {
        // Removing first makes this a debounce: each write within 120 ms restarts the wait, so a
        // burst triggers one onChange 120 ms after its last write.
        handler.removeCallbacks(fire)
        handler.postDelayed(fire, COALESCE_MS)
    }

    fun recheckIn(ms: Long) {
        handler.removeCallbacks(recheck)
        // A zero or negative delay still waits 120 ms, so recheckIn(0) runs no sooner than a poke
        // would.
        handler.postDelayed(recheck, ms.coerceAtLeast(COALESCE_MS))
    }

    // A delayed re-render used to re-test a time threshold against unchanged state;
    // it only runs while live and the activity is still alive.
    private val recheck = Runnable {
        if (live && !a.isFinishing && !a.isDestroyed) onChange()
    }

    fun start() {
        // A repeated start returns here, so listeners are never registered twice.
        if (live) return
        live = true
        Prefs.raw(a).registerOnSharedPreferenceChangeListener(prefsListener)
        if (history) History.watch(historyListener)
    }

    fun stop() {
        live = false
        Prefs.raw(a).unregisterOnSharedPreferenceChangeListener(prefsListener)
        History.unwatch(historyListener)
        // This also drops a tick or recheck already posted, so nothing runs after stop even if a
        // write arrived just before.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        private const val COALESCE_MS = 120L

        // How long a pending balance echo counts as still being read.
        const val BALANCE_WAIT_MS = 120_000L

        // How long after the reading window a pending echo is reported as missed.
        const val BALANCE_NOTE_MS = 600_000L

        // Pulses the view's alpha between 1 and 0.45 until cancelled; with motion off
        // the view is left fully opaque and no animator is returned.
        @Suppress("AnimatorKeep")
        fun breathe(v: View): ValueAnimator? {
            if (!Fx.motionOn(v.context)) { v.alpha = 1f; return null }
            return ValueAnimator.ofFloat(1f, 0.45f).apply {
                duration = 900
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener { v.alpha = it.animatedValue as Float }
                start()
            }
        }

        // The amount rises into place while a confirm-coloured glow fades behind it.
        fun landed(v: View) {
            // Haptic feedback follows its own pref and still fires with motion off.
            if (Prefs.feedback(v.context)) v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            if (!Fx.motionOn(v.context)) return
            v.alpha = 0.25f
            v.translationY = Tok.dpf(v.context, 6f)
            v.animate().alpha(1f).translationY(0f)
                .setInterpolator(Fx.ENTER).setDuration(450).start()
            val old = v.background
            val glow = GradientDrawable().apply {
                setColor(Tok.CONFIRM)
                cornerRadius = Tok.dpf(v.context, 10f)
                // The glow stays invisible during the 120 ms start delay, then jumps to 56 of 255
                // and fades out.
                alpha = 0
            }
            v.background = glow
            // Restore the old background once the glow has faded, unless something
            // else replaced it meanwhile.
            @Suppress("AnimatorKeep")
            ValueAnimator.ofInt(56, 0).apply {
                duration = 1400
                startDelay = 120
                addUpdateListener { glow.alpha = it.animatedValue as Int }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(x: Animator) {
                        if (v.background === glow) v.background = old
                    }
                })
            }.start()
        }

        // Pref keys whose change should refresh the screen; other setting toggles
        // are ignored.
        fun echoKey(k: String) =
            k.startsWith("bal_echo_") ||
                k.startsWith("bal_") ||
                k.startsWith("balat_") ||
                k.startsWith("sync_") ||
                k.startsWith("nonce_") ||
                k.startsWith("gas") ||
                k.startsWith("confirm_result_") ||
                k.startsWith("ff_result_") ||
                k == "flash_pending_chain" ||
                k.startsWith("psent_")

        // Keys holding a send's confirmation result.
        fun confirmKey(k: String) = k.startsWith("confirm_result_")

        // State of a pending balance echo for [key]: READING inside the wait window,
        // MISSED during the note window after it, otherwise NONE (also for a
        // timestamp in the future). The Long is the time left in that state.
        fun balanceWait(a: Activity, key: String): Pair<Wait, Long> {
            if (Prefs.pendingBalanceEchoKey(a) != key) return Wait.NONE to 0L
            val age = System.currentTimeMillis() - Prefs.pendingBalanceEchoAt(a)
            // A stored time ahead of the clock gives a negative age and shows nothing rather than
            // an overlong wait.
            if (age < 0) return Wait.NONE to 0L
            return when {
                age < BALANCE_WAIT_MS -> Wait.READING to (BALANCE_WAIT_MS - age)
                // With an age of 150_000 ms the echo is MISSED, with 570_000 ms left before it
                // clears.
                age < BALANCE_WAIT_MS + BALANCE_NOTE_MS -> Wait.MISSED to (BALANCE_WAIT_MS + BALANCE_NOTE_MS - age)
                else -> Wait.NONE to 0L
            }
        }
    }

    enum class Wait { NONE, READING, MISSED }
}
