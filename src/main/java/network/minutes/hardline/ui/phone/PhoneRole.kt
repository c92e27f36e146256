package network.minutes.hardline.ui.phone

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import network.minutes.hardline.hlp.DtmfKeyer

/**
 * The dialer role on Android: whether TELRPC can be, or is, the phone app,
 * the tone timing it keys calls with, and the related settings.
 */
object PhoneRole {

    private const val PREFS_FILE = "telrpc_phone"
    private const val K_OFFERED = "offered"            // we asked the opt-in once
    private const val K_PRECISE = "precise_keying"     // the per call switch
    private const val K_TONE = "tone_ms"
    private const val K_GAP = "gap_ms"
    private const val K_SETTLE = "settle_ms"
    private const val K_SLOW_UNTIL = "slow_until"
    private const val K_SLOW_LINE = "slow_line"

    /** How long the extra room stays after a garbled call. */
    private const val SLOW_FOR_MS = 30 * 60 * 1000L

    /** This device offers the dialer role at all. */
    fun available(c: Context): Boolean =
        try {
            // A missing RoleManager gives null, and "== true" turns that into false. Any throw
            // also counts as not available.
            c.getSystemService(RoleManager::class.java)
                ?.isRoleAvailable(RoleManager.ROLE_DIALER) == true
        } catch (_: Throwable) { false }

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /** We are currently the phone app on this device. */
    fun held(c: Context): Boolean {
        return try {
            val mgr = c.getSystemService(RoleManager::class.java) ?: return false
            // The role must be available before it is asked whether it is held; either failing
            // gives false.
            mgr.isRoleAvailable(RoleManager.ROLE_DIALER) &&
                mgr.isRoleHeld(RoleManager.ROLE_DIALER)
        } catch (_: Throwable) { false }
    }

    /** Precise keying while WE are the phone app. */
    fun preciseActive(c: Context): Boolean = held(c) && preciseOn(c)

    /** The per call precise switch, default on, ignored without the role. */
    fun preciseOn(c: Context): Boolean = prefs(c).getBoolean(K_PRECISE, true)
    fun setPreciseOn(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean(K_PRECISE, on).apply()
    }

    // Resetting removes the keys, so reads fall back to the defaults.

    fun timing(c: Context): DtmfKeyer.Timing =
        DtmfKeyer.Timing(
            prefs(c).getInt(K_TONE, 160),
            prefs(c).getInt(K_GAP, 160),
            prefs(c).getInt(K_SETTLE, 1500),
        ).clamped()

    fun setTiming(c: Context, t: DtmfKeyer.Timing) {
        val x = t.clamped()
        prefs(c).edit()
            .putInt(K_TONE, x.toneMs).putInt(K_GAP, x.gapMs)
            .putInt(K_SETTLE, x.settleMs).apply()
    }

    fun resetTiming(c: Context) {
        prefs(c).edit().remove(K_TONE).remove(K_GAP).remove(K_SETTLE).apply()
    }

    /** Only the digits, so lines are compared digit to digit whatever
     *  their formatting. */
    private fun digits(s: String): String = s.filter { it.isDigit() }

    /** The timing to key one call with: the user's settings, stretched a
     *  step when that line was garbled recently. */
    fun timingFor(c: Context, line: String): DtmfKeyer.Timing {
        val base = timing(c)
        val p = prefs(c)
        val lastLine = p.getString(K_SLOW_LINE, null)
        // Lines match digit for digit: "12-34" and "1234" both become "1234". The slower timing
        // lasts until K_SLOW_UNTIL, then base applies again. Only one line is remembered at a
        // time.
        return if (lastLine != null && lastLine == digits(line) &&
            System.currentTimeMillis() < p.getLong(K_SLOW_UNTIL, 0L)) base.slowed() else base
    }

    /** The last keyed line was garbled: give it a slower timing for a while. */
    fun noteGarbled(c: Context) {
        try {
            // With no last keyed line, nothing is stored; a later garbled line replaces the
            // earlier one.
            val n = WalletDial.lastKeyedLine
            if (n != null) {
                prefs(c).edit()
                    .putString(K_SLOW_LINE, digits(n))
                    .putLong(K_SLOW_UNTIL, System.currentTimeMillis() + SLOW_FOR_MS)
                    .apply()
            }
        } catch (_: Throwable) {}
    }

    // Whether the offer was already shown: we ask once, ever.
    fun offerDue(c: Context): Boolean =
        available(c) && !held(c) && !prefs(c).getBoolean(K_OFFERED, false)
    fun setOffered(c: Context) { prefs(c).edit().putBoolean(K_OFFERED, true).apply() }

    fun open(a: Activity) {
        a.startActivity(Intent(a, PhoneAppActivity::class.java))
    }

    /** The OS consent intent: shows Android's own confirmation screen for
     *  the ROLE_DIALER role. Null where the role is not available. */
    fun requestIntent(c: Context): Intent? {
        // Checked first so an unavailable role gives null without asking RoleManager for an
        // intent.
        if (!available(c)) return null
        return try {
            c.getSystemService(RoleManager::class.java)
                ?.createRequestRoleIntent(RoleManager.ROLE_DIALER)
        } catch (_: Throwable) { null }
    }

    /** The launcher entry is enabled only while we are the phone app; the
     *  component is changed only when its state actually differs. */
    fun syncLauncher(c: Context) {
        try {
            val pm = c.packageManager
            val cn = ComponentName(c.packageName,
                "network.minutes.hardline.ui.phone.PhoneLauncher")
            // When not held, the component returns to its manifest default instead of being forced
            // off.
            val want = if (held(c)) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                       else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            val have = pm.getComponentEnabledSetting(cn)
            // Only being enabled is compared, so DEFAULT and DISABLED both count as off and cause
            // no write.
            val present = have == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            val wanted = want == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            if (present != wanted) {
                // DONT_KILL_APP keeps the app's process running while the component state changes.
                pm.setComponentEnabledSetting(cn, want,
                    PackageManager.DONT_KILL_APP)
            }
        } catch (_: Throwable) { /* the launcher entry stays as it is */ }
    }
}
