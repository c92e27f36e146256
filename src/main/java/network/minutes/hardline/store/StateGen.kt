package network.minutes.hardline.store

import android.content.Context

/** A process-wide generation counter, bumped on every change to the
 *  preferences behind [HiddenStore.plain]. */
object StateGen {
    @Volatile private var version = 0L
    @Volatile private var listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener? = null

    /**
     * Locked because ++ on a volatile field is not atomic.
     */
    fun bump() { synchronized(this) { version++ } }

    /** The current generation. Lazily installs the listener on first read. */
    fun value(ctx: Context): Long {
        // Checked again inside the lock so the listener is registered once.
        if (listener == null) synchronized(this) {
            if (listener == null) {
                val l = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> bump() }
                HiddenStore.plain(ctx.applicationContext).registerOnSharedPreferenceChangeListener(l)
                // Kept in a field because SharedPreferences holds listeners weakly.
                listener = l
            }
        }
        return version
    }
}
