package network.minutes.hardline.ui.phone

import android.content.Context
import android.text.format.DateUtils
import network.minutes.hardline.hlp.DtmfKeyer

/** The outcome of the last call this app keyed itself, for the phone-app screen. */
object WalletCallLog {

    private fun prefs(c: Context) = c.getSharedPreferences("telrpc_phone", Context.MODE_PRIVATE)

    fun note(c: Context, p: DtmfKeyer.Progress) {
        prefs(c).edit().putLong("last_at", System.currentTimeMillis())
            .putInt("last_keyed", p.keyed).putInt("last_total", p.total)
            .putBoolean("last_complete", p.complete).apply()
    }

    /** "All 42 tones sent, 5 minutes ago", or null before the first such call. */
    fun summary(c: Context): String? {
        val at = prefs(c).getLong("last_at", 0L).takeIf { it > 0L } ?: return null
        val keyed = prefs(c).getInt("last_keyed", 0)
        val total = prefs(c).getInt("last_total", 0)
        val what = if (prefs(c).getBoolean("last_complete", false)) "All $total tones sent"
            else "Cut short after $keyed of $total tones"
        return "$what, " + DateUtils.getRelativeTimeSpanString(at, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
    }
}
