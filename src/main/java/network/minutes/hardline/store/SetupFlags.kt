package network.minutes.hardline.store

import android.content.Context
import android.content.SharedPreferences

/** Setup flags, kept in [HiddenStore.prefs]. */
object SetupFlags {
    private fun prefs(context: Context): SharedPreferences = HiddenStore.prefs(context)

    /** Whether the biometric setup prompt has already been handled. */
    fun bioAsked(ctx: Context) = prefs(ctx).getBoolean("setup_bio_asked", false)
    /**
     * This is only ever set to true; nothing in this object clears it.
     */
    fun setBioAsked(ctx: Context) = prefs(ctx).edit().putBoolean("setup_bio_asked", true).apply()
}
