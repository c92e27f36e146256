package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.abs
import network.minutes.hardline.R
import network.minutes.hardline.store.Prefs

/**
 * Notices a system clock that looks wrong while the time is set by hand, and
 * offers a way to the date settings. The app does not set the clock itself.
 */
object ClockCheck {

    /** Clock readings earlier than this are not recorded as a baseline. */
    private const val RELEASE_FLOOR_MS = 1_791_590_400_000L
    /**
     * Ten minutes, 600,000 ms, allowed either way before a reading counts as wrong.
     */
    private const val SLACK_MS = 10 * 60_000L

    /**
     * Depends only on its arguments. The checks run in order, and the first that decides returns.
     */
    fun looksWrong(
        now: Long,
        autoTime: Boolean,
        anchor: Triple<Long, Long, Int>?,
        elapsed: Long,
        boot: Int,
        highWater: Long,
    ): Boolean {
        if (autoTime) return false                    // the system sets it
        if (now < 1_791_504_000_000L) return true     // a day before RELEASE_FLOOR_MS
        // A clock that went back past the latest one seen is wrong.
        if (highWater > 0 && now < highWater - SLACK_MS) return true
        // Anchored: within the SAME boot, the elapsed-real-time delta says how
        // much time really passed, so the wall clock must agree to within the
        // slack. Deltas across boots are not compared.
        if (anchor != null && anchor.third >= 0 && anchor.third == boot &&
            elapsed >= anchor.second) {
            // Example: anchored at wall 1,800,000,000,000 with elapsed 5,000. At elapsed 65,000
            // the expected wall is 1,800,000,060,000, and a reading more than 600,000 away is
            // wrong.
            val expected = anchor.first + (elapsed - anchor.second)
            if (abs(now - expected) > SLACK_MS) return true
        }
        return false
    }

    fun looksWrong(c: Context): Boolean {
        val prefs = Prefs
        return looksWrong(
            System.currentTimeMillis(), autoTime(c), prefs.clockAnchor(c),
            SystemClock.elapsedRealtime(), boot(c), prefs.clockHighWater(c))
    }

    /** Whether the system sets the time automatically; true if it cannot be read. */
    private fun autoTime(context: Context): Boolean = try {
        // A missing setting defaults to 1, so an unreadable or absent value counts as automatic
        // and the check stays silent.
        Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 1) != 0
    } catch (_: Throwable) {
        true
    }

    /** The device boot count, or -1 if it cannot be read. */
    private fun boot(context: Context): Int = try {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    } catch (_: Throwable) {
        -1
    }

    /**
     * idx is the child position the notice goes to; an index out of range
     * appends.
     */
    fun notice(a: Activity, parent: ViewGroup, idx: Int = 0) {
        // Refresh the baseline first, so a clock that is set automatically records its reading
        // before it is checked.
        observe(a)
        // Drops an earlier notice, so repeated calls never stack rows and a corrected clock
        // removes it.
        parent.findViewWithTag<View>("clock_notice")?.let(parent::removeView)
        if (!looksWrong(a)) return
        val row = Kit.row(a).apply {
            tag = "clock_notice"
            setPadding(Tok.dp(a, 20), Tok.dp(a, 6), Tok.dp(a, 8), Tok.dp(a, 6))
            addView(Kit.icon(a, R.drawable.ic_info, Tok.MUTED, 18))
            addView(Kit.text(a, a.getString(R.string.clock_wrong), Tok.Type.BODY_S, Tok.MUTED),
                Kit.weight().apply { leftMargin = Tok.dp(a, 10) })
            // Opens the system date settings.
            addView(Kit.textButton(a, a.getString(R.string.clock_fix))
            {
                try {
                    // If nothing handles the date settings intent, the tap does nothing.
                    a.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
                } catch (_: Exception) {
                }
            })
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val lp = LinearLayout.LayoutParams(-1, -2)
        // idx equal to childCount is a valid position at the end. Negative or larger values append
        // instead.
        if (idx < 0 || idx > parent.childCount) parent.addView(row, lp)
        else parent.addView(row, idx, lp)
    }

    /**
     * Record the current clock while the system sets it and it is plausible,
     * so the check has a baseline.
     */
    fun observe(c: Context) {
        // Nothing is recorded while the time is set by hand, so a hand-set clock never becomes its
        // own baseline.
        if (!autoTime(c)) return
        val now = System.currentTimeMillis()
        if (now < RELEASE_FLOOR_MS) return
        val prefs = Prefs
        prefs.setClockAnchor(c, now, SystemClock.elapsedRealtime(), boot(c))
        prefs.setClockHighWater(c, now)
    }
}
