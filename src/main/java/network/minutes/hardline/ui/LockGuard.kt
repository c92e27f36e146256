package network.minutes.hardline.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.telecom.TelecomManager
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.store.Session
import java.util.WeakHashMap

/**
 * Keeps every wallet screen behind the PIN.
 *
 *   • A screen created on a locked session is [bounced]: it goes to UnlockActivity, which re-opens
 *     it (with the state it was created with) once the PIN is in.
 *   • A screen that passed the guard and finds the session locked on resume (the app relocked in
 *     the background) gets UnlockActivity over it ([routeOver]); the unlock returns to it as it was.
 *   • The calls the app places and the echoes that come back keep the session open while they
 *     run ([busyUntil]). Times are elapsed-realtime, the clock HardlineApp locks by.
 */
object LockGuard {
    /** Extras on the UnlockActivity intent: the screen to re-open, or "return to the one below". */
    const val EXTRA_NEXT = "lock_next"
    const val EXTRA_OVER = "lock_over"
    /** Extra on the re-opened screen's intent: the state it was created with before the bounce. */
    private const val EXTRA_STATE = "lock_state"

    /** When the app last placed a call to the line (0 = none), and how long its tones take. */
    @Volatile var lastCallAt = 0L
        private set
    @Volatile private var callSecs = 0
    /** When an echo of ours last arrived (0 = none). */
    @Volatile private var echoAt = 0L

    /** Screens that passed the guard, and the state each was created with. */
    private val guarded = WeakHashMap<Activity, Boolean>()
    private val createdWith = WeakHashMap<Activity, Bundle>()

    fun onCreated(a: Activity, saved: Bundle?) {
        if (saved != null) createdWith[a] = saved
    }

    fun onResumed(a: Activity) {
        if (guarded[a] == true && !Session.isOpen()) routeOver(a)
    }

    /** True when the session is locked: [a] is sent to the PIN and finishes. */
    fun bounced(a: Activity): Boolean {
        if (Session.isOpen()) { guarded[a] = true; createdWith.remove(a); return false }
        val next = Intent(a.intent).setClass(a, a.javaClass)
        createdWith.remove(a)?.let { next.putExtra(EXTRA_STATE, it) }
        a.startActivity(Intent(a, UnlockActivity::class.java).putExtra(EXTRA_NEXT, next))
        a.finish()
        return true
    }

    /** The state to restore: the saved one, else the one carried through a bounce. */
    fun restored(a: Activity, saved: Bundle?): Bundle? = saved ?: a.intent?.getBundleExtra(EXTRA_STATE)

    /** Puts the PIN over [a]; after the unlock [a] shows again as it was. */
    fun routeOver(a: Activity) {
        a.startActivity(Intent(a, UnlockActivity::class.java).putExtra(EXTRA_OVER, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    fun noteCall(uri: Uri) {
        lastCallAt = SystemClock.elapsedRealtime()
        callSecs = Hlp.estSeconds(uri.toString().count { it.isDigit() })
    }

    fun noteEcho() { echoAt = SystemClock.elapsedRealtime() }

    /** Until when a call in play keeps the session open (0 = no call). */
    fun busyUntil(ctx: Context): Long {
        var until = 0L
        if (lastCallAt > 0) until = LockClock.INSTANCE.callUntil(lastCallAt, callSecs)
        if (echoAt > 0) until = maxOf(until, LockClock.INSTANCE.callUntil(echoAt, 0))
        val inCall = try {
            ctx.getSystemService(TelecomManager::class.java)?.isInCall == true
        } catch (_: SecurityException) { false }
        if (inCall) until = maxOf(until, LockClock.INSTANCE.callUntil(SystemClock.elapsedRealtime(), 0))
        return until
    }
}
