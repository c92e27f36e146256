package network.minutes.hardline

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session

/**
 * Process-wide activity tracker that drives the relock behaviour.
 *
 *   • foreground = ANY of our activities started, excluding the phone-call
 *     screens (InCallActivity / DialerActivity never count).
 *   • going to background records the elapsed-realtime timestamp and KEEPS the
 *     session; the relock happens at the next foreground ONLY if
 *     [LockClock.shouldLock] says the background stretch was long enough.
 *   • a return shortly after a call stamps "tel_return_at" into the prefs.
 */
class HardlineApp : Application() {

    companion object {
        // Default inactivity window before auto-lock, also the floor while a call is in play.
        private const val DEFAULT_LOCK_AFTER_MS = 90_000L
    }

    // Number of our activities currently started (crossing 1↔0 = real fg↔bg).
    private var started = 0
    // elapsed-realtime of the most recent moment there were NO started activities
    // (0 = sitting in the foreground). Only updates on the 1↔0 transition.
    private var backgroundedAt = 0L

    override fun onCreate() {
        super.onCreate()
        network.minutes.hardline.hw.HwFactory.install(this)   // platform HW first
        network.minutes.hardline.store.HiddenStore.ensureDecoy(this)   // make sure the decoy exists up front
        network.minutes.hardline.store.DialPlan.warmSimCountry(this)   // resolve the SIM country ahead of the first dial
        network.minutes.hardline.ui.kit.Tok.load(this)
        network.minutes.hardline.ui.kit.UiPrefs.applyTheme(this)
        // Reconcile the launcher entry with the phone role.
        network.minutes.hardline.ui.phone.PhoneRole.syncLauncher(this)
        // A failure here is ignored so startup continues.
        try { network.minutes.hardline.store.Notices.noteLaunch(this) } catch (_: Exception) {}
        // Warm History and the swap token list off the main thread. Best-effort.
        Thread({
            // Background priority so the warm-up doesn't compete with app startup.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            // Separate try blocks so a failure in one warm-up doesn't skip the other.
            try { network.minutes.hardline.store.History.snapshot(this) } catch (_: Exception) {}
            try { network.minutes.hardline.swap.UniswapList.load(this) } catch (_: Exception) {}
        }, "telrpc-warm").start()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Load the design tokens before the activity is created.
                network.minutes.hardline.ui.kit.Tok.load(activity)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Every surface shows wallet-derived data; keep it out of
                // screenshots and the Recents thumbnail.
                activity.window.setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SECURE,
                    android.view.WindowManager.LayoutParams.FLAG_SECURE,
                )
                network.minutes.hardline.ui.LockGuard.onCreated(activity, savedInstanceState)
            }
            override fun onActivityResumed(activity: Activity) {
                network.minutes.hardline.ui.kit.Tok.load(activity)
                network.minutes.hardline.ui.LockGuard.onResumed(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                // Phone-call screens never reach the lock logic.
                if (isPhoneScreen(activity)) return
                // Only a return from background is checked: on cold start backgroundedAt is still
                // 0, so the first start after process launch never relocks here.
                if (started == 0 && backgroundedAt != 0L) {
                    val now = SystemClock.elapsedRealtime()
                    val busyUntil = network.minutes.hardline.ui.LockGuard.busyUntil(this@HardlineApp)
                    if (Session.isOpen() &&
                        network.minutes.hardline.ui.LockClock.INSTANCE.shouldLock(
                            now, backgroundedAt, busyUntil, lockAfter()
                        )
                    ) relock(activity)
                    // Stamp the return-after-call moment even when we did NOT relock.
                    if (network.minutes.hardline.ui.LockGuard.lastCallAt >= backgroundedAt - 10_000L) {
                        // Wall-clock time, unlike the elapsedRealtime values used for the lock
                        // decision; a failed write is ignored.
                        try { Prefs.raw(this@HardlineApp).edit().putLong("tel_return_at", System.currentTimeMillis()).apply() } catch (_: Exception) {}
                    }
                }
                // The check above runs before the increment so only the 0→1 transition evaluates
                // the lock; clearing backgroundedAt marks the app as foreground again.
                started++
                backgroundedAt = 0L
            }

            override fun onActivityStopped(activity: Activity) {
                if (isPhoneScreen(activity)) return
                // Clamped so an unmatched stop can't drive the count negative and hide the next
                // real background transition.
                started = (started - 1).coerceAtLeast(0)
                // Stamped only when the last counted activity stops, using the same
                // elapsedRealtime clock read on return.
                if (started == 0) backgroundedAt = SystemClock.elapsedRealtime()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {}
        })
    }

    /** In-call / dialer screens, left out of the foreground count — see [HardlineApp.onCreate]. */
    private fun isPhoneScreen(activity: Activity): Boolean {
        // Matched by simple class name only, so any activity with one of these names is excluded
        // regardless of package.
        val name = activity.javaClass.simpleName
        return name == "InCallActivity" || name == "DialerActivity"
    }

    /** Effective auto-lock window: the user's "lock after" value (90_000 if it can't be read), raised to at least
    * 90_000 when LockGuard.lastCallAt falls within 10s before the app went to background or later. */
    private fun lockAfter(): Long {
        // An unreadable setting falls back to the default window rather than failing the start.
        val base = try { Prefs.lockAfterMs(this) } catch (_: Exception) { DEFAULT_LOCK_AFTER_MS }
        val callAt = network.minutes.hardline.ui.LockGuard.lastCallAt
        // A lastCallAt of 0 means no call was recorded. The 10s slack counts a call begun shortly
        // before backgrounding, e.g. backgrounded at 100_000, a call at 92_000 qualifies (92_000 ≥
        // 90_000), so a 30_000 setting becomes 90_000 while 120_000 stays 120_000.
        return if (callAt != 0L && callAt >= backgroundedAt - 10_000L)
            maxOf(base, DEFAULT_LOCK_AFTER_MS) else base
    }

    /** Drops FLAG_SECURE so the activity can be captured. */
    private fun qaAllowCapture(activity: Activity) {
        activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun relock(activity: Activity) {
        // Wipe the in-memory unlock.
        Session.clear()
    }

}
