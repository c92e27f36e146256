package network.minutes.hardline.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.TelecomManager
import network.minutes.hardline.hlp.CallSafetyNet
import network.minutes.hardline.store.DialPlan
import network.minutes.hardline.ui.kit.CallOverlay
import network.minutes.hardline.ui.kit.ScreeningRole
import network.minutes.hardline.ui.phone.CallHub

/**
 * Watches the app's own outgoing call for the lifetime of the process. Placement records the
 * call's parameters here; a main-looper poll tracks the audio state and asks
 * {@link CallSafetyNet.decide} whether the call must be ended, then ends it through the telecom
 * service and logs the outcome.
 *
 * One main-looper handler; the poll stops rescheduling itself once the watch is settled.
 */
object OwnCallWatch {
    private const val POLL_MS = 1000L
    private const val ECHO_ACT_DELAY_MS = 1500L
    @Volatile private var watch: CallSafetyNet.Watch? = null
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** Whether the enforcement ability is present at all: the end permission and the screening
     *  role both held. */
    fun available(c: Context): Boolean = permitted(c) && roleHeld(c)

    private fun anyCall(context: Context): Boolean = try {
        context.getSystemService(Context.AUDIO_SERVICE).let {
            val m = it as? AudioManager
            m != null && (
                m.mode == AudioManager.MODE_IN_CALL ||
                m.mode == AudioManager.MODE_IN_COMMUNICATION ||
                m.mode == AudioManager.MODE_RINGTONE
            )
        }
    } catch (_: Throwable) { false }

    private fun decideNow(context: Context, casting: Boolean) =
        CallSafetyNet.decide(
            watch, SystemClock.elapsedRealtime(), inCall(context), casting,
            Build.VERSION.SDK_INT, permitted(context), roleHeld(context),
        )

    private fun end(context: Context): Boolean = try {
        // Rechecked here, since the permission can be revoked after placement. A missing telecom
        // service counts as not ended.
        context.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) ==
            PackageManager.PERMISSION_GRANTED && context.getSystemService(TelecomManager::class.java)?.endCall() == true
    } catch (_: Throwable) { false }

    private fun fire(context: Context, action: CallSafetyNet.Action) {
        val keying = try { CallHub.walletKeying() } catch (_: Throwable) { false }
        // While the wallet keying runs, nothing is ended or marked, so a later poll or echo can
        // still fire.
        if (keying) return
        val w = watch ?: return
        // Marked fired before the end attempt, so a failed end is logged once and never retried;
        // the poll stops for a fired watch.
        watch = w.copy(fired = true)
        val now = SystemClock.elapsedRealtime()
        val applied = end(context)
        SafetyNetLog.note(
            context,
            action == CallSafetyNet.Action.END_ECHO,
            applied,
            ((now - CallSafetyNet.expectedEndMs(w)) / 1000).toInt(),
            ((now - w.placedAtMs) / 1000).toInt(),
        )
    }

    /**
     * Only MODE_IN_CALL counts as answered, unlike anyCall, which also accepts communication and
     * ringtone modes.
     */
    private fun inCall(context: Context): Boolean = try {
        (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.mode == AudioManager.MODE_IN_CALL
    } catch (_: Throwable) { false }

    /** Every grid number to authorize against, read at placement time. */
    private fun lines(context: Context): Collection<String> = try {
        // A set keeps each number once. Any failure yields no numbers, and the call is then
        // checked against an empty set.
        HashSet<String>().apply {
            for ((iso, _) in DialPlan.countries(context)) addAll(DialPlan.pool(context, iso))
            add(DialPlan.balance(context))
        }
    } catch (_: Throwable) { emptySet<String>() }

    fun permitted(c: Context): Boolean =
        c.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) ==
            PackageManager.PERMISSION_GRANTED

    /** Whether the screening role is held. */
    private fun roleHeld(context: Context): Boolean = try {
        ScreeningRole.held(context)
    } catch (_: Throwable) { false }

    /**
     * A digit echoed on the live call. When the safety net decides on the echo end, the decision
     * is repeated after a short delay and the call is ended if it still holds. Never throws.
     */
    fun onEcho(c: Context) {
        try {
            val context = c.applicationContext
            if (decideNow(context, casting = true).first == CallSafetyNet.Action.END_ECHO) {
                handler.postDelayed({
                    try {
                        // The decision is taken again after the delay, so an echo state that
                        // clears within 1.5 seconds ends nothing.
                        val (action) = decideNow(context, casting = true)
                        if (action == CallSafetyNet.Action.END_ECHO) fire(context, action)
                    } catch (_: Throwable) { }
                }, ECHO_ACT_DELAY_MS)
            }
        } catch (_: Throwable) { }
    }

    /** A foreign call reached the role's listener: marks the armed watch, unless its call has
     *  already dropped. */
    fun onForeignCall() {
        // Once foreign, the poll stops deciding for this watch.
        watch?.let { if (!it.dropped) watch = it.copy(foreign = true) }
    }

    /** Records a freshly placed call (the URI may be null) and starts polling. Resets every
     *  flag — a fresh call is a fresh watch. Must never throw into a dial launch. */
    fun placed(c: Context, uri: Uri?) {
        try {
        val context = c.applicationContext
        // Something already on the line — any active call, or the previous watch's answered call
        // not yet dropped while its poll still tracks it — marks the new call as overlapping.
        val overlap = anyCall(context) || watch?.let {
            it.sawInCall && !it.dropped && polled(it, SystemClock.elapsedRealtime())
        } ?: false
        // Only the part before the first comma is matched, so "tel:+100,7#" compares "+100".
        val cast = uri?.schemeSpecificPart?.substringBefore(',')
        val digits = CallOverlay.digitsOf(uri)
        watch = CallSafetyNet.Watch(
            SystemClock.elapsedRealtime(),
            digits,
            CallOverlay.estimateSecs(digits),
            CallSafetyNet.isGridNumber(cast, lines(context)),
            overlap,
        )
        // Drops the previous watch's pending polls and any delayed echo check, so only one poll
        // chain runs.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ poll(context) }, POLL_MS)
        } catch (_: Throwable) { }
    }

    /** Polling goes on only for an unfired grid-number call on its own line, up to ten minutes
     *  past the overdue point. */
    private fun polled(w: CallSafetyNet.Watch, now: Long) =
        !w.fired && !(w.foreign || w.overlap) && w.gridNumber && now <= CallSafetyNet.overdueAtMs(w) + 600_000L

    private fun poll(context: Context) {
        val w = watch ?: return
        val now = SystemClock.elapsedRealtime()
        val inCall = inCall(context)
        // One-way answered latch: IN_CALL proves the line was answered.
        if (inCall && !w.sawInCall) {
            watch = w.copy(sawInCall = true)
        } else if (!inCall && w.sawInCall) {
            // The answered call has ended.
            watch = w.copy(dropped = true)
            return
        } else if (!inCall && now - w.placedAtMs > 20_000) {
            // Never answered within 20 seconds: parked, rejected, or failed.
            watch = w.copy(dropped = true)
            return
        }
        // Re-read because the latch above may have replaced the watch, which leaves w stale.
        val fresh = watch ?: return
        if (polled(fresh, now)) {
            if (decideNow(context, casting = false).first == CallSafetyNet.Action.END_OVERDUE) {
                fire(context, CallSafetyNet.Action.END_OVERDUE)
            }
            handler.postDelayed({ poll(context) }, POLL_MS)
        }
    }
}
