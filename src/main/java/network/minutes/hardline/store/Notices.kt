package network.minutes.hardline.store

import android.content.Context
import network.minutes.hardline.hlp.CallPolicy

/**
 * The update / what's-new / seen-abroad bookkeeping. One object, one prefs file,
 * one place that knows the keys.
 */
object Notices {
    private const val K_LATEST = "upd_latest_vc"
    private const val K_NAME = "upd_latest_name"
    private const val K_OLD = "upd_below_min"
    private const val K_AT = "upd_heard_at"
    private const val K_WN = "whatsnew_seen_vc"

    /** Record what a server advertised. Ignores a value of vc <= 0. */
    fun setLatest(ctx: Context, vc: Int, name: String, belowMin: Boolean) {
        // Zero is the "nothing stored" value that available() tests for, so a non-positive code is
        // never written.
        if (vc <= 0) return
        Prefs.raw(ctx).edit()
            .putInt(K_LATEST, vc)
            .putString(K_NAME, name)
            .putBoolean(K_OLD, belowMin)
            .putLong(K_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * The name of the advertised newer version, or null when there is none. A stored
     * version that is no longer newer than this build is removed rather than believed.
     */
    fun available(ctx: Context): String? {
        val p = Prefs.raw(ctx)
        val latest = p.getInt(K_LATEST, 0)
        if (latest == 0) return null
        if (!CallPolicy.updateAvailable(latest, 60)) {
            // All four keys go together, so a name, below-min flag or timestamp never outlives the
            // version it described.
            p.edit().remove(K_LATEST).remove(K_NAME).remove(K_OLD).remove(K_AT).apply()
            return null
        }
        // A missing or blank name still gives a non-null result, so callers still see an update as
        // available.
        return p.getString(K_NAME, null)?.takeIf { it.isNotBlank() } ?: "a newer version"
    }

    /**
     * Goes through available() first, so a below-min flag is reported only while the stored
     * version is still newer, and is cleared along with it once it is not.
     */
    fun outdated(ctx: Context): Boolean =
        available(ctx) != null && Prefs.raw(ctx).getBoolean(K_OLD, false)

    /** Whether to show what's new for this version; stamps this version as seen. */
    fun takeWhatsNew(ctx: Context, persisted: Boolean): Boolean {
        val p = Prefs.raw(ctx)
        val seen = p.getInt(K_WN, 0)
        val show = CallPolicy.whatsNew(seen, 60, persisted)
        // Stamped whether or not it is shown, so what's-new appears at most once per stamped
        // value. The write is skipped when the value already matches.
        if (seen != 60) p.edit().putInt(K_WN, 60).apply()
        return show
    }

    /** Mark the one-shot [key] notice shown. */
    fun setAbroadShown(ctx: Context, key: String) =
        Prefs.raw(ctx).edit().putBoolean(key, true).apply()

    /** The one-shot [key] flag, read. */
    fun abroadShown(ctx: Context, key: String): Boolean =
        Prefs.raw(ctx).getBoolean(key, false)

    // On a fresh install (nothing seen yet and no vault) stamp the current version as
    // seen, so that the next version change is recognised by [takeWhatsNew].
    fun noteLaunch(ctx: Context) {
        val p = Prefs.raw(ctx)
        if (p.getInt(K_WN, 0) == 0 && !Vault.exists(ctx)) {
            p.edit().putInt(K_WN, 60).apply()
        }
    }
}
